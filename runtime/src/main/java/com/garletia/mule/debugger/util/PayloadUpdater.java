package com.garletia.mule.debugger.util;

import com.garletia.mule.debugger.server.impl.MuleDebuggingContext;

import org.mule.runtime.api.message.Message;

/**
 * Sets a new payload on the event held by the debugging context by replacing its message rather
 * than changing it.
 */
public class PayloadUpdater implements FieldUpdater {
  @Override
  public void update(MuleDebuggingContext debuggingContext, Object payload) {
    // Builds a message from the current one with the new payload, so the current attributes are
    // carried over.
    debuggingContext.getInterceptionEvent()
        .message(Message.builder(debuggingContext.getInterceptionEvent().getMessage()).value(payload).build());
  }
}
