package com.garletia.mule.runtime.module.batch.api.extension.record;

/**
 * A record that can tell whether it failed in any step.
 */
public interface RecordWithErrors {

  /**
   * This is the only input AcceptRecordPolicy uses to decide whether a step takes a record.
   */
  boolean hasErrors();
}
