package com.garletia.mule.runtime.module.batch.api;

import java.util.List;

/**
 * A batch job: a name, its steps and its failure limit.
 */
public interface BatchJob {

  /**
   * This is the name BatchManager takes as jobName.
   */
  String getName();

  List<BatchStep> getSteps();

  /**
   * How many records may fail before the instance stops: 0 none, -1 no limit.
   */
  int getMaxFailedRecords();
}
