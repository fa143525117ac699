/*
 * Picks executable batch job instances in rotation, keeping a cursor across calls that is guarded
 * by synchronization.
 */
package com.garletia.mule.runtime.module.batch.internal.scheduling;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.scheduling.BatchJobInstanceSchedulingStrategy;

import java.util.List;

import org.mule.runtime.api.exception.MuleException;

/**
 * Round-Robin scheduling strategy, every job gets to execute on release of another job.
 */
public class RoundRobinBatchJobSchedulingStrategy implements BatchJobInstanceSchedulingStrategy {

  public static final String ROUND_ROBIN_STRING = "ROUND_ROBIN";
  /**
   * Position of the next instance to return, shared by all callers of this strategy instance.
   */
  private int idx = 0;

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized BatchJobInstance next(List<BatchJobInstance> executableInstances) throws MuleException {
    if (executableInstances == null || executableInstances.isEmpty()) {
      idx = 0;
      return null;
    }

    // Wraps when the cursor reached the end or the list shrank. Example: with three instances,
    // calls return indexes 0, 1, 2, then 0 again.
    if (idx >= executableInstances.size()) {
      idx = 0;
    }

    return executableInstances.get(idx++);
  }
}
