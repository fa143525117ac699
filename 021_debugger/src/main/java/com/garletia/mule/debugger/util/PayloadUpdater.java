package com.garletia.mule.debugger.util;

import com.garletia.mule.debugger.server.impl.MuleDebuggingContext;

import org.mule.runtime.api.message.Message;

public class PayloadUpdater implements FieldUpdater {
  @Override
  public void update(MuleDebuggingContext debuggingContext, Object payload) {
    // Builds a fresh message from the payload alone, so the current attributes are not carried
    // over.
    debuggingContext.getInterceptionEvent().message(Message.of(payload));
  }
}
