// Stand-in for the older-generation host's org.mule.api.expression.ExpressionManager: called members only.
package org.mule.api.expression;

import org.mule.api.MuleMessage;

public interface ExpressionManager {
    boolean isExpression(String expression);
    boolean isValidExpression(String expression);
    String parse(String expression, MuleMessage message);
    Object evaluate(String expression, MuleMessage message);
    void enrich(String expression, org.mule.api.MuleEvent event, Object value);
    default String parse(String expression, org.mule.api.MuleEvent event) { return parse(expression, event.getMessage()); }
}
