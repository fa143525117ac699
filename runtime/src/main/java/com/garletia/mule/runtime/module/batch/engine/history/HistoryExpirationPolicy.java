package com.garletia.mule.runtime.module.batch.engine.history;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.util.Preconditions;

/**
 * Class to control the expiration of batch job instances history
 */
public final class HistoryExpirationPolicy extends AbstractComponent {

  private final HistoryExpirationCriteria criteria;

  public HistoryExpirationPolicy(HistoryExpirationCriteria criteria) {
    // Rejects null right away, so shouldExpire can always delegate to the criteria.
    Preconditions.checkArgument(criteria != null, "criteria cannot be null");
    this.criteria = criteria;
  }

  /**
   * Determines whether the given {@code jobInstance} should be purged according to the existing expiration policy
   *
   * @param jobInstance the job instance to evaluate
   * @return whether the job should be purged
   */
  public boolean shouldExpire(BatchJobInstance jobInstance) {
    // Instances that can still execute are never expired, whatever their age.
    if (jobInstance.getStatus().isExecutable()) {
      return false;
    }

    return criteria.shouldExpire(jobInstance);

  }
}
