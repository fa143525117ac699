package com.garletia.mule.runtime.module.batch.internal.el.mel;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.util.BatchUtils;

import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.el.mvel.ExpressionLanguageContext;
import org.mule.runtime.core.internal.el.mvel.ExpressionLanguageFunction;

/**
 * Provides a set of core implementations for each function provided by the {@link BatchMelExtension}
 */
@Deprecated
public class BatchMelFunctions {

  private static CoreEvent getEvent(ExpressionLanguageContext context) {
    // The Mule event is looked up under the "_muleEvent" context variable and cast directly, so a
    // value of another type fails with a ClassCastException.
    return (CoreEvent) context.getVariable("_muleEvent");
  }

  /**
   * Every function resolves the record from the current event on each call, so the result always
   * reflects the record being processed when the expression runs.
   */
  private static Record getRecord(ExpressionLanguageContext context) {
    return BatchUtils.getRecord(getEvent(context));
  }

  /**
   * Creates a {@link ExpressionLanguageFunction} to provide the implementation for the {@code boolean isSuccessfulRecord()
   * function}
   */
  public static ExpressionLanguageFunction createIsSuccessfulRecordFunction() {
    return (params, context) -> {
      final Record record = getRecord(context);
      // A record counts as successful exactly when it has no errors, so this and isFailedRecord
      // always return opposite values for the same record.
      return !record.hasErrors();
    };
  }

  /**
   * Creates a {@link ExpressionLanguageFunction} to provide the implementation for the {@code boolean isFailedRecord() function}
   */
  public static ExpressionLanguageFunction createIsFailedRecordFunction() {
    return (params, context) -> {
      final Record record = getRecord(context);
      return record.hasErrors();
    };
  }

  /**
   * Creates a {@link ExpressionLanguageFunction} to provide the implementation for the {@code Throwable failureExceptionForStep
   * (String stepName) function}
   */
  public static ExpressionLanguageFunction createFailureExceptionFunction() {
    return (params, context) -> {
      // The function reads only the first argument; calling it with none makes this index fail
      // before the type check runs, and extra arguments are ignored.
      Object stepName = params[0];
      if (stepName instanceof String) {
        return getRecord(context).getExceptionForStep((String) stepName);
      } else {
        // Any argument that is not a String, including null, fails here rather than being
        // converted to text, so the message shows the rejected value itself.
        throw new IllegalArgumentException(
                                           String.format("StepName must be a non-null String. Got %s instead", stepName));
      }

    };
  }

  /**
   * Creates a {@link ExpressionLanguageFunction} to provide the implementation for the {@code Map<String, Throwable>
   * getStepExceptions() function}
   */
  public static ExpressionLanguageFunction createGetStepExceptionsFunction() {
    return (params, context) -> getRecord(context).getStepExceptions();
  }

  /**
   * Creates a {@link ExpressionLanguageFunction} to provide the implementation for the {@code Throwable getFirstException()
   * function}
   */
  public static ExpressionLanguageFunction createGetFirstExceptionFunction() {
    return (params, context) -> getRecord(context).getFirstException();
  }

  /**
   * Creates a {@link ExpressionLanguageFunction} to provide the implementation for the {@code Throwable getLastException()
   * function}
   */
  public static ExpressionLanguageFunction createGetLastExceptionFunction() {
    return (params, context) -> getRecord(context).getLastException();
  }
}
