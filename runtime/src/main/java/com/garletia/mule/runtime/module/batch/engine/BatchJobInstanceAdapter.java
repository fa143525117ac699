package com.garletia.mule.runtime.module.batch.engine;

import com.garletia.mule.runtime.module.batch.BatchEventWithSpan;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus;

/**
 * Mutable view of a job instance used by the engine to record status, size and queue assignment
 * while it runs.
 */
public interface BatchJobInstanceAdapter extends BatchJobInstance {

  /**
   * Status drives expiration, since HistoryExpirationPolicy never expires an instance whose status
   * is still executable.
   */
  void setStatus(BatchJobInstanceStatus status);

  /**
   * Sets the total number of records to process.
   */
  void setRecordCount(long recordCount);

  /**
   * @return {@link BatchEventWithSpan} initial event used for creating this instance.
   */
  BatchEventWithSpan getBatchEvent();

  /**
   * Returns the name of the Queue this JobInstance belongs to
   */
  String getQueueName();

  /**
   * Sets the name of the Queue this JobInstance belongs to
   */
  void setQueueName(String queueName);
}
