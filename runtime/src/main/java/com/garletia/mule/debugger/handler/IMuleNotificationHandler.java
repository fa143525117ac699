/*
 * Declares the callbacks through which the runtime reports debugging events. These cover a message
 * arriving at or leaving a processor, with or without an exception, the start and end of pipelines
 * and flows keyed by a correlation id provider, and an application going down by name.
 */
package com.garletia.mule.debugger.handler;

import com.garletia.mule.debugger.server.CorrelationIdProvider;
import com.garletia.mule.debugger.server.impl.MuleDebuggingContext;

/**
 * Handler for the different notifications from Mule.
 *
 */
public interface IMuleNotificationHandler {

  void onMuleMessageArrived(MuleDebuggingContext muleDebuggingContext);

  void onMuleMessageLeft(MuleDebuggingContext muleDebuggingContext);

  void onMuleMessageLeftWithException(MuleDebuggingContext muleDebuggingContext, Throwable exception);

  void onPipelineStartReached(CorrelationIdProvider muleEvent);

  void onPipelineCompleteReached(CorrelationIdProvider muleEvent);

  void onApplicationDown(String applicationName);

  void onFlowStarted(CorrelationIdProvider correlationIdProvider);

  void onFlowEnded(CorrelationIdProvider correlationIdProvider);

  void onFlowEndedWithException(CorrelationIdProvider correlationIdProvider, Throwable thrown);
}
