package com.garletia.mule.runtime.module.batch;

import java.util.Set;

/**
 * Names of the variables the batch engine adds to the events it builds.
 */
public final class BatchProperties {

  /** The record a batch event carries, for the batch functions and processors. */
  public static final String BATCH_RECORD_VAR = "_mule_batch_INTERNAL_record";

  /** The id of the job instance an event belongs to. */
  public static final String BATCH_JOB_INSTANCE_ID_VAR = "batchJobInstanceId";

  /** The record as the legacy expression language sees it. */
  public static final String RECORD_EL_ADAPTER_VAR = "record";

  /**
   * Variables the engine puts on the events it builds; they are never copied into a record's own variables.
   */
  public static final Set<String> ALL_INTERNAL_VARS = Set.of(BATCH_RECORD_VAR, BATCH_JOB_INSTANCE_ID_VAR, RECORD_EL_ADAPTER_VAR);

  /**
   * No instances. Set.of above fails at class initialisation if two of the names ever become
   * equal.
   */
  private BatchProperties() {}
}
