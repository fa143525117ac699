package com.garletia.mule.runtime.module.batch.internal.error;

import static com.garletia.mule.runtime.module.batch.internal.BatchErrorTypes.BATCH_ERROR_TYPE;
import static java.util.Collections.emptyList;
import static java.util.stream.Collectors.toList;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;

import java.util.List;

import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.core.internal.message.ErrorBuilder;
import org.mule.runtime.core.privileged.exception.MessagingException;

/**
 * A batch error made from a flow error: its type, descriptions, failing component, stack trace and child errors.
 */
public class DefaultBatchError implements BatchError {

  private static final long serialVersionUID = 2313420245939823961L;

  private final ErrorType errorType;
  private final String description;
  private final String detailedDescription;
  private final String failingComponent;
  private final String dslSource;
  private final String stackTrace;
  private final List<BatchError> childErrors;
  /** Not kept when the record travels: what the cause held need not be serializable. */
  private final transient Throwable cause;
  /**
   * This is the only field set after construction. It stays null unless handling this error failed
   * as well.
   */
  private BatchError failureDuringHandling;

  private DefaultBatchError(ErrorType errorType, String description, String detailedDescription, String failingComponent,
                            String dslSource, Throwable cause, List<BatchError> childErrors) {
    this.errorType = errorType;
    this.description = description;
    this.detailedDescription = detailedDescription;
    this.failingComponent = failingComponent;
    this.dslSource = dslSource;
    this.cause = cause;
    // The stack trace is turned into text here, so it outlives serialization even though the
    // transient cause does not. It is null when there is no cause.
    this.stackTrace = cause != null ? org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(cause) : null;
    this.childErrors = childErrors;
  }

  /**
   * Child errors are converted recursively. A null child list becomes an empty one, so errors
   * built here always have a non-null list. The DSL source is always null.
   */
  public static DefaultBatchError fromError(Error error) {
    List<BatchError> children = error.getChildErrors() == null ? emptyList()
        : error.getChildErrors().stream().map(DefaultBatchError::fromError).collect(toList());
    return new DefaultBatchError(error.getErrorType(), error.getDescription(), error.getDetailedDescription(),
                                 error.getFailingComponent(), null, error.getCause(), children);
  }

  /** The error the failed event carries, or one of the batch error type made from the exception itself. */
  public static DefaultBatchError fromMessagingException(MessagingException exception) {
    // A new error of the batch type is built only when there is no event or the event carries no
    // error.
    if (exception.getEvent() != null && exception.getEvent().getError().isPresent()) {
      return fromError(exception.getEvent().getError().get());
    }
    return fromError(ErrorBuilder.builder(exception).errorType(BATCH_ERROR_TYPE).build());
  }

  @Override
  public ErrorType getErrorType() {
    return errorType;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public String getDetailedDescription() {
    return detailedDescription;
  }

  @Override
  public String getFailingComponent() {
    return failingComponent;
  }

  @Override
  public String getDslSource() {
    return dslSource;
  }

  @Override
  public String getStackTrace() {
    return stackTrace;
  }

  @Override
  public Throwable getCause() {
    return cause;
  }

  @Override
  public BatchError getFailureDuringHandling() {
    return failureDuringHandling;
  }

  public void setFailureDuringHandling(BatchError failureDuringHandling) {
    this.failureDuringHandling = failureDuringHandling;
  }

  @Override
  public List<BatchError> getChildErrors() {
    return childErrors;
  }

  @Override
  public String toString() {
    // Prints the error type, " - ", then the detailed description. A missing detailed description
    // prints as "null".
    return errorType + " - " + detailedDescription;
  }
}
