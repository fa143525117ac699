package com.garletia.mule.runtime.core.internal.processor;

/**
 * {@code ee:parameters} of a dynamic-evaluate: an expression giving the map of extra bindings the evaluated script sees.
 */
public class DynamicEvaluateProcessorParameters {

  /**
   * The expression text, evaluated per event by DynamicEvaluateProcessor.
   */
  private final String parameters;

  public DynamicEvaluateProcessorParameters(String parameters) {
    this.parameters = parameters;
  }

  public String getParameters() {
    return parameters;
  }
}
