// Stand-in for the older-generation host's org.mule.util.AttributeEvaluator: called members only.
package org.mule.util;

import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionManager;

/** A configuration attribute: a plain value, one "#[...]" expression, or a template with expressions in it. */
public class AttributeEvaluator {
    private final String attributeValue;
    private ExpressionManager expressionManager;
    public AttributeEvaluator(String attributeValue) { this.attributeValue = attributeValue; }
    public AttributeEvaluator initialize(ExpressionManager expressionManager) { this.expressionManager = expressionManager; return this; }
    public Object resolveValue(MuleMessage message) {
        if (attributeValue == null || expressionManager == null || !expressionManager.isExpression(attributeValue)) return attributeValue;
        String v = attributeValue.trim();
        if (v.startsWith("#[") && v.endsWith("]") && v.indexOf("#[", 2) < 0) return expressionManager.evaluate(v, message);
        return expressionManager.parse(attributeValue, message);
    }
    public String getRawValue() { return attributeValue; }
}
