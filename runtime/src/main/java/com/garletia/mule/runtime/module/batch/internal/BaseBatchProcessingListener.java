package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

import java.util.Collection;

/**
 * A listener that ignores every event; subclasses override the ones they need.
 */
public class BaseBatchProcessingListener implements BatchProcessingListener {

  /**
   * Every callback does nothing; DefaultBatchStep extends this and overrides only onJobStopped and
   * onJobFinished.
   */
  @Override
  public void onSteppingQueueDispatch(BatchJobInstanceAdapter jobInstance, Collection<Record> records) {}

  @Override
  public void onJobInstanceStateChange(BatchJobInstanceAdapter jobInstance) {}

  @Override
  public void onExecutableStateTransition(BatchJobInstanceAdapter jobInstance) {}

  @Override
  public void onJobStopped(BatchJobInstanceAdapter jobInstance) {}

  @Override
  public void onJobFinished(BatchJobInstanceAdapter jobInstance) {}
}
