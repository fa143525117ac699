package com.garletia.mule.runtime.module.batch.api.extension.structure;

/**
 * Lifecycle state of a batch job instance.
 */
public enum BatchJobInstanceStatus {

  /**
   * The first flag is executable and the second is failure. No status is both, and CANCELLED and
   * SUCCESSFUL are neither, so a cancel never counts as a failure.
   */
  LOADING(true, false),
  EXECUTING(true, false),
  STOPPED(true, false),
  CANCELLED(false, false),
  FAILED_LOADING(false, true),
  FAILED_ON_COMPLETE(false, true),
  FAILED_PROCESS_RECORDS(false, true),
  SUCCESSFUL(false, false);

  private final boolean executable;
  private final boolean failure;

  BatchJobInstanceStatus(boolean executable, boolean failure) {
    this.executable = executable;
    this.failure = failure;
  }

  /**
   * Whether the instance is still in the engine's hands: being loaded, running, or stopped and able to resume.
   */
  public boolean isExecutable() {
    return executable;
  }

  public boolean isFailure() {
    return failure;
  }
}
