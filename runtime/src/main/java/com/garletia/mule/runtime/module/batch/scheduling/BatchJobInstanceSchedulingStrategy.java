package com.garletia.mule.runtime.module.batch.scheduling;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;

import java.util.List;

import org.mule.runtime.api.exception.MuleException;

/**
 * Strategy used to determine which {@link BatchJobInstance} should be executed next out of a list of provided instances
 */
public interface BatchJobInstanceSchedulingStrategy {

  /**
   * Returns the next {@link BatchJobInstance} to be executed out of the provided collection.
   *
   * @param candidates the job instances to choose from
   * @return a BatchJobInstance to be executed, or {@code null} if none of the given instances fits the strategy
   * @throws MuleException if a pre-requisite needed to execute evaluation fails
   */
  BatchJobInstance next(List<BatchJobInstance> candidates) throws MuleException;
}
