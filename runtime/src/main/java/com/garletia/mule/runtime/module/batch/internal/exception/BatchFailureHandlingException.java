package com.garletia.mule.runtime.module.batch.internal.exception;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.exception.BatchException;

/**
 * A failure of a record whose handling failed too: the original exception, with the second one kept beside it.
 */
public class BatchFailureHandlingException extends BatchException {

  private static final long serialVersionUID = 5016651612347014069L;

  private final Exception failureDuringHandling;

  public BatchFailureHandlingException(Exception original, Exception failureDuringHandling, BatchJobInstance jobInstance) {
    super(original, jobInstance);
    this.failureDuringHandling = failureDuringHandling;
    // Also attached as suppressed, so a printed stack trace of this exception shows the second
    // failure under the original one.
    addSuppressed(failureDuringHandling);
  }

  public Exception getFailureDuringHandling() {
    return failureDuringHandling;
  }
}
