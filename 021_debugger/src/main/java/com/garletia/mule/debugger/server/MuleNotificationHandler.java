/*
 * Callback contract for the Mule runtime notifications the debugger reacts to. Per-processor
 * arrival, departure and exception callbacks take a full debugging context. Pipeline and
 * error-handling callbacks receive only a correlation id provider, and application shutdown
 * receives the application name.
 */
package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.MuleDebuggingContext;

/**
 * Interface for a listener that receives all mule notifications of interest
 */
public interface MuleNotificationHandler {

  void onMuleMessageArrived(MuleDebuggingContext debuggingContext);

  void onMuleMessageLeft(MuleDebuggingContext debuggingContext);

  void onPipelineStartReached(CorrelationIdProvider muleEvent);

  void onPipelineCompleteReached(CorrelationIdProvider muleEvent);

  void onPipelineCompleteWithExceptionReached(CorrelationIdProvider muleMessage, Exception exception);

  void onErrorHandlingComplete(CorrelationIdProvider debuggingContext);

  void onErrorHandlingStarted(CorrelationIdProvider debuggingContext);

  void onExceptionThrown(MuleDebuggingContext muleDebuggingContext, Throwable exception);

  void onApplicationDown(String applicationName);

}
