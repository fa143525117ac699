package com.garletia.mule.runtime.module.batch.internal;

import com.garletia.mule.runtime.module.batch.engine.BatchStepAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The steps of a job, in order (the process-records element).
 */
public class BatchRecordProcessors {

  private List<BatchStepAdapter> steps = new ArrayList<>();

  public List<BatchStepAdapter> getSteps() {
    // The live list, not a copy.
    return steps;
  }

  /**
   * The given list is stored as is, not copied.
   */
  public void setSteps(List<BatchStepAdapter> steps) {
    this.steps = steps;
  }
}
