package com.garletia.mule.runtime.core.internal.processor;

import jakarta.inject.Inject;

import java.util.Map;

import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.el.ExtendedExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;

/**
 * {@code ee:dynamic-evaluate}: the expression gives a script (e.g. read from a variable), which is then evaluated against
 * the event with the parameters as extra bindings. The result becomes the payload, or, with a target, the variable of that
 * name holding the target value expression evaluated with the result as payload.
 */
public class DynamicEvaluateProcessor extends AbstractComponent implements Processor {

  private final String expression;
  private DynamicEvaluateProcessorParameters parameters;
  private String target;
  /**
   * By default the variable holds the result itself.
   */
  private String targetValue = "#[payload]";

  @Inject
  private ExtendedExpressionManager expressionManager;

  public DynamicEvaluateProcessor(String expression) {
    this.expression = expression;
  }

  @Override
  public CoreEvent process(CoreEvent event) throws MuleException {
    Object script = expressionManager.evaluate(expression, event).getValue();
    // Anything but a String fails here, null included; the message shows what was given.
    if (!(script instanceof String)) {
      throw new IllegalArgumentException("The expression '" + expression + "' must give a script, but gave " + script);
    }
    // The script runs against the incoming event; the parameters are evaluated again for every
    // event.
    TypedValue<?> result = expressionManager.evaluate((String) script, event, bindings(event));
    if (target == null) {
      // Only the payload is replaced; the message's attributes are kept.
      return CoreEvent.builder(event).message(Message.builder(event.getMessage()).payload(result).build()).build();
    }
    // A new message holding just the result, so the target value expression sees it as payload.
    // Variables still come from the incoming event.
    CoreEvent resultEvent = CoreEvent.builder(event).message(Message.builder().payload(result).build()).build();
    // With a target the incoming payload stays unchanged.
    return CoreEvent.builder(event).addVariable(target, expressionManager.evaluate(targetValue, resultEvent)).build();
  }

  private BindingContext bindings(CoreEvent event) {
    BindingContext.Builder builder = BindingContext.builder();
    if (parameters != null) {
      Object values = expressionManager.evaluate(parameters.getParameters(), event).getValue();
      // A result that is not a Map adds no bindings. Keys go through String.valueOf, so a null key
      // binds as "null".
      if (values instanceof Map) {
        ((Map<?, ?>) values).forEach((k, v) -> builder.addBinding(String.valueOf(k), TypedValue.of(v)));
      }
    }
    return builder.build();
  }

  public void setParameters(DynamicEvaluateProcessorParameters parameters) {
    this.parameters = parameters;
  }

  public void setTarget(String target) {
    this.target = target;
  }

  public void setTargetValue(String targetValue) {
    this.targetValue = targetValue;
  }
}
