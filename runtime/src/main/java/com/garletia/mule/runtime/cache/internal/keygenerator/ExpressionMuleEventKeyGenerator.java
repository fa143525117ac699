package com.garletia.mule.runtime.cache.internal.keygenerator;

import com.garletia.mule.runtime.cache.api.key.MuleEventKeyGenerator;

import jakarta.inject.Inject;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.el.ExtendedExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Generates the key by evaluating an expression on the event, e.g. {@code #[payload.id]}.
 */
public class ExpressionMuleEventKeyGenerator implements MuleEventKeyGenerator {

  private String expression;

  @Inject
  private ExtendedExpressionManager expressionManager;

  @Override
  public String generateKey(CoreEvent event) {
    TypedValue<?> key = expressionManager.evaluate(expression, event);
    // A null value fails with a message naming the expression, rather than with a
    // NullPointerException from toString().
    if (key.getValue() == null) {
      throw new IllegalStateException("Key expression '" + expression + "' gave no value");
    }
    // Any non-null value becomes its toString(), e.g. the number 42 and the string "42" give the
    // same key.
    return key.getValue().toString();
  }

  public String getExpression() {
    return expression;
  }

  public void setExpression(String expression) {
    this.expression = expression;
  }
}
