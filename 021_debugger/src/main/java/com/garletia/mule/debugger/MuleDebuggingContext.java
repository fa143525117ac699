/*
 * Holds what the debugger captured at one interception point: the expression language, the
 * intercepted event, the component location, the app name, the transformation service and optional
 * processor parameters. Payload, message, charset and correlation id are not stored. They are read
 * from the event on each call, so they follow whatever message that event holds at the time.
 * Scripts are evaluated against the event's binding context, so expressions resolve at this exact
 * point of execution.
 */
package com.garletia.mule.debugger;

import com.garletia.mule.debugger.server.CorrelationIdProvider;
import com.garletia.mule.debugger.server.MuleMessageInfoBuilder;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.el.MuleExpressionLanguage;
import org.mule.runtime.api.interception.InterceptionEvent;
import org.mule.runtime.api.interception.ProcessorParameterValue;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.transformation.TransformationService;

/**
 * This class save the minimum set of information needed to be used by different actions of the debugger at a
 * specific point in the execution
 */
public class MuleDebuggingContext {

  private final ComponentLocation componentLocation;
  private final MuleExpressionLanguage muleExpressionLanguage;
  private final TransformationService transformationService;
  private InterceptionEvent interceptionEvent;
  private String appName;
  /**
   * May be null; getParameters hides that from callers.
   */
  private Map<String, ProcessorParameterValue> parameters;

  public MuleDebuggingContext(MuleExpressionLanguage muleExpLanguage,
                              InterceptionEvent interceptionEvent,
                              ComponentLocation componentLocation, String appName,
                              TransformationService transformationService) {
    // Passes null parameters, so contexts built this way report an empty parameter map.
    this(muleExpLanguage, interceptionEvent, componentLocation, appName, transformationService, null);
  }

  public MuleDebuggingContext(MuleExpressionLanguage muleExpLanguage,
                              InterceptionEvent interceptionEvent,
                              ComponentLocation componentLocation, String appName,
                              TransformationService transformationService,
                              Map<String, ProcessorParameterValue> parameters) {
    this.interceptionEvent = interceptionEvent;
    this.appName = appName;
    this.componentLocation = componentLocation;
    muleExpressionLanguage = muleExpLanguage;
    this.transformationService = transformationService;
    this.parameters = parameters;
  }

  public TypedValue<?> getPayload() {
    // Goes through getMessage, so it reads the event's message at call time and not at
    // construction.
    return getMessage().getPayload();
  }

  public Message getMessage() {
    return interceptionEvent.getMessage();
  }

  public MuleExpressionLanguage getExpressionManager() {
    return muleExpressionLanguage;
  }

  public InterceptionEvent getInterceptionEvent() {
    return interceptionEvent;
  }

  public CorrelationIdProvider getIdProvider() {
    // The lambda reads the correlation id each time it is asked, instead of copying it now.
    return () -> interceptionEvent.getCorrelationId();
  }

  public String getAppName() {
    return appName;
  }

  public String getMessageProcessorPath() {
    // The component's location string serves as the processor path reported to the debugger.
    return componentLocation.getLocation();
  }

  public ComponentLocation getComponentLocation() {
    return componentLocation;
  }

  public Charset getCharset() {
    // Derived from the payload's data type, so a change of payload can change the charset.
    return MuleMessageInfoBuilder.calculateCharset(getPayload().getDataType());
  }

  public TypedValue evaluateExpression(String script) {
    // Binding the script to this event makes it resolve against the intercepted message and its
    // context.
    return muleExpressionLanguage.evaluate(script, interceptionEvent.asBindingContext());
  }

  public TransformationService getTransformationService() {
    return transformationService;
  }

  public Map<String, ProcessorParameterValue> getParameters() {
    // When parameters is null, each call builds a new empty HashMap, so entries put into it are
    // lost; otherwise the stored map itself is returned.
    return parameters == null ? new HashMap<>() : parameters;
  }
}
