package com.garletia.mule.runtime.module.batch;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;

import java.util.Collection;

/**
 * Hears what happens to job instances inside the engine: dispatches, state changes, stops and ends.
 */
public interface BatchProcessingListener {

  /** Records were put on the stepping queue of the instance. */
  void onSteppingQueueDispatch(BatchJobInstanceAdapter jobInstance, Collection<Record> records);

  /** The instance was stored or updated with another status. */
  void onJobInstanceStateChange(BatchJobInstanceAdapter jobInstance);

  /** The instance became executable (started or resumed). */
  void onExecutableStateTransition(BatchJobInstanceAdapter jobInstance);

  /** The instance was stopped or failed before processing all its records. */
  void onJobStopped(BatchJobInstanceAdapter jobInstance);

  /** The instance finished, after its on-complete phase. */
  void onJobFinished(BatchJobInstanceAdapter jobInstance);
}
