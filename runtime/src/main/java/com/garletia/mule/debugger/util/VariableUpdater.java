/*
 * Sets a debugger-supplied map of variable names to typed values as the intercepted event's
 * variables.
 */
package com.garletia.mule.debugger.util;

import com.garletia.mule.debugger.server.impl.MuleDebuggingContext;

import java.util.Map;

import org.mule.runtime.api.metadata.TypedValue;

public class VariableUpdater implements FieldUpdater {
  @Override
  public void update(MuleDebuggingContext debuggingContext, Object variable) {
    // The value must be a Map, or the cast throws ClassCastException, and its key and value types
    // are not checked here.
    @SuppressWarnings("unchecked")
    Map<String, TypedValue<?>> variables = (Map<String, TypedValue<?>>) variable;

    debuggingContext.getInterceptionEvent().variables(variables);
  }
}
