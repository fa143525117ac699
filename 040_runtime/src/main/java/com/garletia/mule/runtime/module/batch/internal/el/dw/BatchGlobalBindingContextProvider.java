/*
 * Publishes the record-inspection functions defined alongside it as one expression-language module
 * named Batch. Each getBindingContext call builds a new module, binds ten function objects under
 * the names expressions call them by, and wraps the module in a fresh BindingContext.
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

public class BatchGlobalBindingContextProvider implements GlobalBindingContextProvider {

  @Override
  public BindingContext getBindingContext() {
    // Bound names differ from class names, e.g. ExceptionForStepFunction is reached as
    // failureExceptionForStep.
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
    return BindingContext.builder().addModule(builder.build()).build();
  }

  private void addFunction(ExpressionModule.Builder builder, String name, ExpressionFunction function) {
    // The binding's data type comes from the function object, so each function's declared
    // parameters and returnType travel with it.
    builder.addBinding(name, new TypedValue<>(function, DataType.fromFunction(function)));

  }
}
