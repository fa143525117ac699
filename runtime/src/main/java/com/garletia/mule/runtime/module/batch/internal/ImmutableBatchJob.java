package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.BatchStep;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A serializable snapshot of a batch job: its name, failure limit and steps (each an {@link ImmutableBatchStep}), for
 * keeping in a persistent store apart from the live job.
 */
public class ImmutableBatchJob implements BatchJob, Serializable {

  private static final long serialVersionUID = 1L;

  private final String name;
  private final int maxFailedRecords;
  private final List<BatchStep> steps;

  public ImmutableBatchJob(BatchJob job) {
    name = job.getName();
    maxFailedRecords = job.getMaxFailedRecords();
    List<BatchStep> copies = new ArrayList<>();
    // Each step is copied as an ImmutableBatchStep, so the snapshot holds step names and no
    // reference to the live steps.
    for (BatchStep step : job.getSteps()) {
      copies.add(new ImmutableBatchStep(step));
    }
    // The list is unmodifiable and never leaves this class otherwise, so callers of getSteps
    // cannot alter the snapshot.
    steps = Collections.unmodifiableList(copies);
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public List<BatchStep> getSteps() {
    return steps;
  }

  @Override
  public int getMaxFailedRecords() {
    return maxFailedRecords;
  }
}
