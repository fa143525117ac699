package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.BatchStep;

import java.io.Serializable;

/**
 * A serializable snapshot of a batch step (its name), part of an {@link ImmutableBatchJob}.
 */
public class ImmutableBatchStep implements BatchStep, Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;

  public ImmutableBatchStep(BatchStep step) {
    // Only the name is copied; no other state of the step is kept.
    name = step.getName();
  }

  @Override
  public String getName() {
    return name;
  }
}
