package com.garletia.mule.runtime.module.batch.engine;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;

/**
 * Utility to dispatch and provide a bridge between record dispatching and notification
 */
public interface BatchRecordDispatcher {

  /**
   * start the dispatching mechanism
   */
  void start();

  /**
   * stops the dispatching mechanism
   */
  void stop();

  /**
   * Returns a {@link BatchProcessingListener} which listens for RecordSent and Execution notifications
   *
   * @return a {@link BatchProcessingListener}
   */
  BatchProcessingListener getListener();
}
