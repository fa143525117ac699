/*
 * Resolves an input value by wrapping it as a #[...] expression and evaluating it against the
 * stored message.
 */
package com.garletia.mule.transport.jdbc.sql.param.evaluator;

import com.garletia.mule.transport.jdbc.sql.param.InputSqlParam;

import org.apache.commons.lang.Validate;
import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionManager;

public class ExpressionInputSqlParamEvaluator implements InputSqlParamEvaluator
{

    private final ExpressionManager expressionManager;

    private final MuleMessage message;

    public ExpressionInputSqlParamEvaluator(ExpressionManager expressionManager, MuleMessage message)
    {
        super();
        // A null expression manager throws IllegalArgumentException; a null message is allowed.
        Validate.notNull(expressionManager);
        this.expressionManager = expressionManager;
        this.message = message;
    }

    @Override
    public Object evaluate(InputSqlParam param)
    {
        Object result = null;
        // Without a message the expression is not evaluated and the result is null.
        if (this.message != null)
        {
            result = expressionManager.evaluate(convertToExpression(param.getValue()), this.message);
        }
        return result;
    }

    private String convertToExpression(String value)
    {
        // For example, the value payload.id becomes "#[payload.id]".
        return new StringBuilder("#[").append(value).append("]").toString();
    }

}
