/*
 * Defines the per-step aggregation contract for a batch job: records are added one by one under a
 * transaction context, and the count and flush are tracked per job instance. Resources are
 * released per job instance, and the exception and error reporters are supplied through setters
 * rather than at construction.
 */
package com.garletia.mule.runtime.module.batch;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.reporting.StepErrorReporter;
import com.garletia.mule.runtime.module.batch.reporting.StepExceptionReporter;

public interface BatchStepAggregator {

    void flush(BatchJobInstanceAdapter jobInstance);

    void releaseResources(BatchJobInstanceAdapter jobInstance);

    int add(Record record, BatchTransactionContext transaction);

    long size(BatchJobInstanceAdapter jobInstance);

    boolean isStreaming();

    Integer getSize();

    void setExceptionReporter(StepExceptionReporter exceptionReporter);

    void setErrorReporter(StepErrorReporter errorReporter);
}
