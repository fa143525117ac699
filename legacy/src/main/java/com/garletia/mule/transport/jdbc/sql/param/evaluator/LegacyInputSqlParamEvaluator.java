/*
 * Resolves an input value first as a message expression and, when that yields nothing, by looking
 * the raw value up as a key in the properties map. Values that are not valid expressions also log
 * a warning suggesting a header-based expression instead.
 */
package com.garletia.mule.transport.jdbc.sql.param.evaluator;

import com.garletia.mule.transport.jdbc.sql.param.InputSqlParam;

import java.text.MessageFormat;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Logger;
import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionManager;

public class LegacyInputSqlParamEvaluator implements InputSqlParamEvaluator
{

    protected static Logger logger = Logger.getLogger(LegacyInputSqlParamEvaluator.class);
    private final ExpressionManager expressionManager;

    private final Map<String, Object> properties;

    private final MuleMessage message;

    public LegacyInputSqlParamEvaluator(ExpressionManager expressionManager, Map<String, Object> properties, MuleMessage message)
    {
        super();
        Validate.notNull(expressionManager);
        this.expressionManager = expressionManager;
        Validate.notNull(properties);
        this.properties = properties;
        this.message = message;
    }

    @Override
    public Object evaluate(InputSqlParam param)
    {
        Object value = null;
        boolean foundValue = false;

        String parameterExpression = convertToExpression(param.getValue());
        // Validity is checked even with no message, since it also decides whether the warning
        // below is logged.
        boolean validExpression = expressionManager.isValidExpression(parameterExpression);
        if (this.message != null && validExpression)
        {
            value = expressionManager.evaluate(parameterExpression, this.message);
            // A null evaluation result counts as not found and falls back to the properties map,
            // so a null from the expression never wins over a map entry.
            foundValue = value != null;
        }

        if (!foundValue)
        {
            if (!validExpression)
            {
                String newParamExpression = convertToExpression(new StringBuilder("header:").append(param.getValue()).toString());
                logger.warn(MessageFormat.format("Config is using the legacy param format {0} (no evaluator defined). This expression can be replaced with {1}",
                        parameterExpression, newParamExpression));
            }
            // Example: value "id" with no message checks "#[id]"; whatever its validity, the
            // result is properties.get("id"), possibly null.
            value = properties.get(param.getValue());
        }
        return value;
    }

    private String convertToExpression(String value)
    {
        return new StringBuilder("#[").append(value).append("]").toString();
    }

}
