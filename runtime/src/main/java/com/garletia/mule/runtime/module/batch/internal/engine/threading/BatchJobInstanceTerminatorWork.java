package com.garletia.mule.runtime.module.batch.internal.engine.threading;

import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

import org.mule.runtime.api.exception.MuleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finishes an instance whose records have all been processed.
 */
public class BatchJobInstanceTerminatorWork implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(BatchJobInstanceTerminatorWork.class);

  private final BatchEngine batchEngine;
  private final BatchJobInstanceAdapter jobInstance;

  public BatchJobInstanceTerminatorWork(BatchEngine batchEngine, BatchJobInstanceAdapter jobInstance) {
    this.batchEngine = batchEngine;
    this.jobInstance = jobInstance;
  }

  @Override
  public void run() {
    try {
      batchEngine.finishExecution(jobInstance, true);
    } catch (MuleException e) {
      LOGGER.error(String.format("Could not finish instance '%s' of job '%s'", jobInstance.getId(),
                                 jobInstance.getOwnerJobName()),
                   e);
    }
  }
}
