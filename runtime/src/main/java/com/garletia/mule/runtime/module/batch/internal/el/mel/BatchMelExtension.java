package com.garletia.mule.runtime.module.batch.internal.el.mel;

import org.mule.runtime.core.internal.el.mvel.ExpressionLanguageContext;
import org.mule.runtime.core.internal.el.mvel.ExpressionLanguageExtension;

/**
 * Provides a MEL extension which includes functions specific to batch processing, used inside a batch step or on batch job result
 * listeners
 */
@Deprecated
public class BatchMelExtension implements ExpressionLanguageExtension {

  /**
   * Each name given here is the identifier that expressions use to call the function, so renaming
   * one breaks every expression that calls it by the old name.
   */
  public void configureContext(ExpressionLanguageContext context) {
    // Each call creates a new function object from BatchMelFunctions for this context.
    context.declareFunction("isSuccessfulRecord", BatchMelFunctions.createIsSuccessfulRecordFunction());
    context.declareFunction("isFailedRecord", BatchMelFunctions.createIsFailedRecordFunction());
    context.declareFunction("failureExceptionForStep", BatchMelFunctions.createFailureExceptionFunction());
    context.declareFunction("getStepExceptions", BatchMelFunctions.createGetStepExceptionsFunction());
    context.declareFunction("getFirstException", BatchMelFunctions.createGetFirstExceptionFunction());
    context.declareFunction("getLastException", BatchMelFunctions.createGetLastExceptionFunction());

  }
}
