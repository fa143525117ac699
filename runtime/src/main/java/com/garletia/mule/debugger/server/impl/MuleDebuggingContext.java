/*
 * Holds what a debugger stop needs about one intercepted Mule event: the event, its component
 * location, the app name, the expression language, the transformation service and the processor
 * parameters. Message, payload and charset are read through the event on every call instead of
 * being stored. Expressions are evaluated against the event's binding context, so they see its
 * current payload and variables.
 */
package com.garletia.mule.debugger.server.impl;

import com.garletia.mule.debugger.builder.MuleMessageInfoBuilder;
import com.garletia.mule.debugger.server.IdProvider;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.el.MuleExpressionLanguage;
import org.mule.runtime.api.interception.InterceptionEvent;
import org.mule.runtime.api.interception.ProcessorParameterValue;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.transformation.TransformationService;

public class MuleDebuggingContext
{

  private final ComponentLocation componentLocation;
  private final MuleExpressionLanguage muleExpressionLanguage;
  private final TransformationService transformationService;

  /**
   * Passes null parameters, so getParameters returns an empty map for contexts built this way.
   */
  public MuleDebuggingContext(MuleExpressionLanguage muleExpLanguage, InterceptionEvent interceptionEvent, ComponentLocation componentLocation, String appName,
                              TransformationService transformationService) {
    this(muleExpLanguage, interceptionEvent, componentLocation, appName, transformationService, null);
  }

  public MuleDebuggingContext(MuleExpressionLanguage muleExpLanguage, InterceptionEvent interceptionEvent, ComponentLocation componentLocation, String appName,
                              TransformationService transformationService, Map<String, ProcessorParameterValue> parameters) {
    this.interceptionEvent = interceptionEvent;
    this.appName = appName;
    this.componentLocation = componentLocation;
    this.muleExpressionLanguage = muleExpLanguage;
    this.transformationService = transformationService;
    this.parameters = parameters;
  }

  private final InterceptionEvent interceptionEvent;

  private final String appName;
  private final Map<String,ProcessorParameterValue> parameters;

  public TypedValue<?> getPayload()
  {
    // Read from the event's current message on each call, so a change to the event's message shows
    // here.
    return getMessage().getPayload();
  }

  public Message getMessage()
  {
    return interceptionEvent.getMessage();
  }

  public MuleExpressionLanguage getExpressionManager() {
    return muleExpressionLanguage;
  }

  public InterceptionEvent getInterceptionEvent() {
    return interceptionEvent;
  }

  public IdProvider getIdProvider() {
    // The method reference is bound to the event context fetched now, but getRootId runs only when
    // the provider is called.
    return interceptionEvent.getContext()::getRootId;
  }

  public String getAppName()
  {
    return appName;
  }

  public ComponentLocation getComponentLocation() {
    return componentLocation;
  }

  public Charset getCharset()
  {
    // The charset is worked out again on each call from the current payload's data type.
    return MuleMessageInfoBuilder.calculateCharset(getPayload().getDataType());
  }

  public TypedValue evaluateExpression(String script)
  {
    return this.muleExpressionLanguage.evaluate(script, interceptionEvent.asBindingContext());
  }

  public TypedValue evaluateBooleanExpression(String script)
  {
    // Passing DataType.BOOLEAN asks the expression language for a boolean-typed result instead of
    // the script's own type.
    return this.muleExpressionLanguage.evaluate(script, DataType.BOOLEAN, interceptionEvent.asBindingContext());
  }

  public TransformationService getTransformationService() {
    return transformationService;
  }

  public Map<String, ProcessorParameterValue> getParameters() {
    // When no map was given, each call returns a new empty HashMap, so entries put into it are not
    // kept.
    return parameters == null ? new HashMap<>() : parameters;
  }
}
