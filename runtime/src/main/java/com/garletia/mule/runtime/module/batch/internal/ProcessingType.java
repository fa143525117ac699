package com.garletia.mule.runtime.module.batch.internal;

/**
 * How a job runs the work of its records.
 */
public enum ProcessingType {
  /**
   * This is the only constant declared.
   */
  BLOCKING
}
