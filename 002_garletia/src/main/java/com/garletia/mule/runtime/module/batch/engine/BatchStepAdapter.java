package com.garletia.mule.runtime.module.batch.engine;

import com.garletia.mule.runtime.module.batch.BatchStepAggregator;
import com.garletia.mule.runtime.module.batch.api.BatchStep;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.exception.ExceptionHistory;

import java.util.Collections;
import java.util.Map;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.exception.MuleException;

/**
 * Step contract used by the batch engine: per-record processing, completion checks per job
 * instance, and the link to the following step.
 */
public interface BatchStepAdapter extends BatchStep {

  /**
   * Returns the record after this step has handled it; failures surface as MuleException within
   * the given transaction context.
   */
  Record onRecord(Record inputRecord, BatchTransactionContext transactionContext) throws MuleException;

  /**
   * Returns true when this step decided the job instance is completed and finished it.
   */
  boolean finishIfCompleted(BatchJobInstanceAdapter jobInstance, BatchTransactionContext muleTransactionContext);

  /**
   * Notifies that a given BatchJobInstance is no longer running, giving this step implementation a change to cleanup any resource
   * associated to the given jobInstanceId
   *
   * @param jobInstance a terminated BatchJob instance
   */
  void releaseResources(BatchJobInstanceAdapter jobInstance);

  ExceptionHistory getExceptionHistory(BatchJobInstanceAdapter jobInstance);

  BatchStepAggregator getBatchStepAggregator();

  boolean isLast();

  BatchStep getNextStep();

  ComponentLocation getLocation();

  /**
   * Returns the serialized {@link org.mule.runtime.tracer.api.span.SpanContext} of this span, as a map.
   * <p>
   *
   * @return the serialized {@link org.mule.runtime.tracer.api.span.SpanContext} of this span, as a map.
   */
  default Map<String, String> getSerializedBatchStepSpan() {
    // Defaults to an empty map, so steps without tracing expose no span context.
    return Collections.emptyMap();
  }
}
