/*
 * Strategy for writing an edited value back into the debugging context.
 */
package com.garletia.mule.debugger.util;

import com.garletia.mule.debugger.server.impl.MuleDebuggingContext;

public interface FieldUpdater {
  /**
   * Does nothing unless overridden.
   */
  default void update(MuleDebuggingContext debuggingContext, Object field) {

  }
}
