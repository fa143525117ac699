/*
 * Replaces the attributes of the intercepted event's message with a debugger-supplied value while
 * keeping the context's message payload.
 */
package com.garletia.mule.debugger.util;

import com.garletia.mule.debugger.server.impl.MuleDebuggingContext;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;

public class AttributeUpdater implements FieldUpdater {
  @Override
  public void update(MuleDebuggingContext debuggingContext, Object field) {
    // The new message is built from the context's message, with the raw value wrapped as a
    // TypedValue.
    debuggingContext.getInterceptionEvent()
        .message(Message.builder(debuggingContext.getMessage()).attributes(TypedValue.of(field)).build());
  }
}
