package com.garletia.mule.runtime.module.batch.internal.scheduling;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.scheduling.BatchJobInstanceSchedulingStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.mule.runtime.api.exception.MuleException;

/**
 * Queue-like scheduling strategy, meaning that the executable instances list will consider the creation time of instances and
 * will return the one that was first created (in time) to be the next one to be executed.
 */
public class CreationTimeSequentialSchedulingStrategy implements BatchJobInstanceSchedulingStrategy {

  public static final String ORDERED_SEQUENTIAL_STRING = "ORDERED_SEQUENTIAL";
  /**
   * Orders instances by ascending creation time, so the oldest one comes first. A null creation
   * time would throw during sorting.
   */
  private static final java.util.Comparator<BatchJobInstance> comparator =
      (o1, o2) -> o1.getCreationTime().compareTo(o2.getCreationTime());

  @Override
  public BatchJobInstance next(List<BatchJobInstance> executableInstances) throws MuleException {
    if (executableInstances == null || executableInstances.isEmpty()) {
      return null;
    }

    // optimization, avoid copying the list
    if (executableInstances.size() == 1) {
      return executableInstances.get(0);
    }

    // Defensive copy so we don't mess up the given list.
    List<BatchJobInstance> copy = new ArrayList<>(executableInstances);
    // Sorting the whole copy costs O(n log n) just to find the minimum. Ties keep the given list
    // order because the sort is stable.
    Collections.sort(copy, comparator);

    return copy.get(0);
  }
}
