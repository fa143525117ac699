/*
 * Builds the set of functions that expressions can call under the "Batch" namespace. A fresh
 * module builder is filled with ten function objects, each bound by name, and the built module is
 * wrapped in a new BindingContext. The deprecated Exception-returning functions and their
 * BatchError-returning counterparts are both bound, each under its own name. Each call builds new
 * function instances, and no state is kept between calls.
 */
package com.garletia.mule.runtime.module.batch.internal.el.dw;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionFunction;
import org.mule.runtime.api.el.ExpressionModule;
import org.mule.runtime.api.el.ModuleNamespace;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.internal.el.DefaultExpressionModuleBuilder;
import org.mule.runtime.core.privileged.el.GlobalBindingContextProvider;

/**
 * Provides the global scoped functions and variables for use in expressions evaluated by the DataWeave runtime.
 *
 */
public class BatchGlobalBindingContextProvider implements GlobalBindingContextProvider {

  @Override
  public BindingContext getBindingContext() {

    // The namespace name is the prefix expressions use to reach every binding added below.
    ExpressionModule.Builder builder = new DefaultExpressionModuleBuilder(new ModuleNamespace("Batch"));

    addFunction(builder, "isSuccessfulRecord", new IsSuccessfulRecordFunction());
    addFunction(builder, "isFailedRecord", new IsFailedRecordFunction());
    addFunction(builder, "failureExceptionForStep", new ExceptionForStepFunction());
    addFunction(builder, "getStepExceptions", new GetStepExceptionsFunction());
    addFunction(builder, "getFirstException", new GetFirstExceptionFunction());
    addFunction(builder, "getLastException", new GetLastExceptionFunction());
    addFunction(builder, "failureErrorForStep", new ErrorForStepFunction());
    addFunction(builder, "getStepErrors", new GetStepErrorsFunction());
    addFunction(builder, "getFirstError", new GetFirstErrorFunction());
    addFunction(builder, "getLastError", new GetLastErrorFunction());

    return BindingContext.builder()
        .addModule(builder.build())
        .build();
  }

  private void addFunction(ExpressionModule.Builder builder, String name, ExpressionFunction function) {
    // Wrapping the function in a TypedValue whose DataType comes from the function itself lets the
    // expression engine see it as callable, along with its declared parameters and return type.
    builder.addBinding(name, new TypedValue(function, DataType.fromFunction(function)));
  }
}
