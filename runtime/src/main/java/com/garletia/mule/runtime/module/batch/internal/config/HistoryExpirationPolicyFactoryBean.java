/*
 * Factory that wraps a single HistoryExpirationCriteria, supplied through setCriteria, into a new
 * HistoryExpirationPolicy.
 */
package com.garletia.mule.runtime.module.batch.internal.config;

import com.garletia.mule.runtime.module.batch.engine.history.HistoryExpirationCriteria;
import com.garletia.mule.runtime.module.batch.engine.history.HistoryExpirationPolicy;

import org.mule.runtime.dsl.api.component.AbstractComponentFactory;

public class HistoryExpirationPolicyFactoryBean extends AbstractComponentFactory<HistoryExpirationPolicy> {

  private HistoryExpirationCriteria criteria;

  /**
   * Creates a new policy on each call; if setCriteria was never called, null is passed to the
   * constructor.
   */
  @Override
  public HistoryExpirationPolicy doGetObject() throws Exception {
    return new HistoryExpirationPolicy(criteria);
  }

  public void setCriteria(HistoryExpirationCriteria criteria) {
    this.criteria = criteria;
  }
}
