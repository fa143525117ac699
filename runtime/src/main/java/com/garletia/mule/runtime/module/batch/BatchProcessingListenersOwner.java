package com.garletia.mule.runtime.module.batch;

import com.garletia.mule.runtime.module.batch.api.BatchJob;

/**
 * Something that keeps batch processing listeners, for all jobs or for one.
 */
public interface BatchProcessingListenersOwner {

  /** A listener for the instances of every job. */
  void addBatchProcessingListener(BatchProcessingListener listener);

  /** A listener for the instances of one job. */
  void addBatchProcessingListener(BatchJob job, BatchProcessingListener listener);

  /**
   * This counterpart of the per-job add returns a flag that tells whether a removal happened.
   */
  boolean removeBatchProcessingListener(BatchJob job, BatchProcessingListener listener);

  boolean removeBatchProcessingListener(BatchProcessingListener listener);
}
