/*
 * Factory that builds a HistoryExpirationCriteria from a maximum age and its time unit, both
 * supplied through setters.
 */
package com.garletia.mule.runtime.module.batch.internal.config;

import com.garletia.mule.runtime.module.batch.engine.history.HistoryExpirationCriteria;

import java.util.concurrent.TimeUnit;

import org.mule.runtime.dsl.api.component.AbstractComponentFactory;

public class HistoryExpirationCriteriaFactoryBean extends AbstractComponentFactory<HistoryExpirationCriteria> {

  private long maxAge;

  private TimeUnit ageUnit;

  /**
   * Uses whatever values were set; with no setter calls, maxAge is 0 and ageUnit is null.
   */
  @Override
  public HistoryExpirationCriteria doGetObject() throws Exception {
    return new HistoryExpirationCriteria(maxAge, ageUnit);
  }

  public void setMaxAge(long maxAge) {
    this.maxAge = maxAge;
  }

  public void setAgeUnit(TimeUnit ageUnit) {
    this.ageUnit = ageUnit;
  }
}
