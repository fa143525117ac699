package com.garletia.mule.runtime.module.batch.api.extension.error;

import java.io.Serializable;
import java.util.List;

import org.mule.runtime.api.message.ErrorType;

/**
 * An error a record, or a phase of a job instance, failed with; serializable so it travels with the record.
 */
public interface BatchError extends Serializable {

  ErrorType getErrorType();

  String getDescription();

  String getDetailedDescription();

  String getFailingComponent();

  String getDslSource();

  /**
   * The stack trace of the cause, as text.
   */
  String getStackTrace();

  /**
   * This is the cause as an object; getStackTrace keeps its trace as text.
   */
  Throwable getCause();

  /**
   * A second error raised while the first one was being handled, or null.
   */
  BatchError getFailureDuringHandling();

  List<BatchError> getChildErrors();
}
