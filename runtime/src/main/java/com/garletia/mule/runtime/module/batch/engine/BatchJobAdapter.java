package com.garletia.mule.runtime.module.batch.engine;

import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.history.HistoryExpirationPolicy;
import com.garletia.mule.runtime.module.batch.scheduling.BatchJobInstanceSchedulingStrategy;

import java.util.Optional;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;

/**
 * Internal adapter for {@link BatchJob} which adds the {@link Component} contracts and
 * specific runtime behavior for the batch module.
 *
 * @see {@link BatchEngine} for more details on how to use internal API's.
 */
@NoImplement
public interface BatchJobAdapter extends BatchJob, Component {

  /**
   * Computed once when the interface is initialised, so it reflects the processor count at that
   * moment; on 4 processors this gives 8.
   */
  int DEFAULT_MAX_CONCURRENCY = Runtime.getRuntime().availableProcessors() * 2;

  /**
   * Processes an instance of MuleEvent with input records
   *
   * @param triggerEvent event which carries a collection of records to process.
   * @return the resulting job instance.
   * @throws MuleException
   */
  BatchJobInstance execute(CoreEvent triggerEvent) throws MuleException;

  /**
   * @return the initialised {@link Processor processors} chain of the {@code onComplete} block
   */
  Optional<Processor> getOnCompleteBlock();

  /**
   * Retrieves an instance of {@link BatchStep} by Id
   *
   * @param stepId
   * @return the step with the given id
   */
  BatchStepAdapter getStepById(String stepId);

  /**
   * @return the scheduling strategy for each job
   */
  BatchJobInstanceSchedulingStrategy getBatchJobInstanceSchedulingStrategy();

  /**
   * @return value of the blockSize configuration. The block size is the number of records each step should process at once, before
   *         queuing them for the next step.
   */
  int getBlockSize();

  /**
   * Generates a job instance id for the given event
   *
   * @param event execution context from which params are going to be resolved
   * @return a job instance id
   */
  String generateJobInstanceId(CoreEvent event);

  /**
   * @return the {@link HistoryExpirationPolicy} to be applied to finished job instances
   */
  HistoryExpirationPolicy getHistoryExpirationPolicy();

  /**
   * @return the maximum record concurrency when processing instances of this job instance
   */
  default int getMaxConcurrency() {
    // Jobs that don't override this share the same limit of twice the available processors.
    return DEFAULT_MAX_CONCURRENCY;
  }

  /**
   * Offers work for execution; ifAccepted runs when the work is taken and otherwise runs when it
   * is rejected, so callers must handle both outcomes.
   */
  void submitWork(Runnable work, Runnable ifAccepted, Runnable otherwise);

  /**
   * Returns the engine this job was registered with, which owns its queues, store and transaction
   * contexts.
   */
  BatchEngine getBatchEngine();

  /**
   * Returns the Mule context this job runs in.
   */
  MuleContext getMuleContext();
}
