/*
 * Compares a job instance's age since creation with a fixed limit; HistoryExpirationPolicy
 * consults it only for instances whose status is not executable.
 */
package com.garletia.mule.runtime.module.batch.engine.history;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.component.AbstractComponent;

/**
 * Expires job instances whose age since creation exceeds a maximum age.
 */
public class HistoryExpirationCriteria extends AbstractComponent {

  private final long maxAge;
  private final TimeUnit ageUnit;

  public HistoryExpirationCriteria(long maxAge, TimeUnit ageUnit) {
    this.maxAge = maxAge;
    this.ageUnit = ageUnit;
  }

  public boolean shouldExpire(BatchJobInstance jobInstance) {
    // The comparison is strict: maxAge 2 in HOURS gives 7,200,000 ms, so an instance exactly that
    // old is kept.
    return getAge(jobInstance) > ageUnit.toMillis(maxAge);
  }

  private long getAge(BatchJobInstance jobInstance) {
    return System.currentTimeMillis() - jobInstance.getCreationTime().getTime();
  }
}
