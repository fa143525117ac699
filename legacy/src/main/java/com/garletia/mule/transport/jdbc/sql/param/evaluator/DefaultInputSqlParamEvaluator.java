/*
 * Dispatches each input parameter to one of four evaluators, keyed by the parameter's evaluation
 * mode. The evaluators are built once per instance from the same expression manager, property map
 * and message, so an instance is tied to that one message and map. Callers such as the SQL
 * generator see only the single evaluate method.
 */
package com.garletia.mule.transport.jdbc.sql.param.evaluator;

import com.garletia.mule.transport.jdbc.sql.param.InputSqlParam;
import com.garletia.mule.transport.jdbc.sql.param.InputSqlParamEvaluationMode;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.mule.api.MuleMessage;
import org.mule.api.expression.ExpressionManager;

public class DefaultInputSqlParamEvaluator implements InputSqlParamEvaluator
{

    /**
     * Filled in the constructor with one evaluator per enum constant and not changed afterwards.
     */
    private final Map<InputSqlParamEvaluationMode, InputSqlParamEvaluator> paramEvaluators = new HashMap<InputSqlParamEvaluationMode, InputSqlParamEvaluator>();

    public DefaultInputSqlParamEvaluator(ExpressionManager expressionManager, Map<String, Object> properties,
            MuleMessage message)
    {
        // The legacy and property evaluators both reject a null properties map, and the legacy and
        // expression evaluators both reject a null expression manager, so construction fails with
        // IllegalArgumentException on either.
        InputSqlParamEvaluator legacySqlParamEvaluator = new LegacyInputSqlParamEvaluator(expressionManager, properties, message);

        InputSqlParamEvaluator expressionSqlParamEvaluator = new ExpressionInputSqlParamEvaluator(expressionManager, message);

        InputSqlParamEvaluator propertySqlParamEvaluator = new PropertyInputSqlParamEvaluator(properties);
        InputSqlParamEvaluator literalSqlParamEvaluator = new LiteralInputSqlParamEvaluator();

        this.paramEvaluators.put(InputSqlParamEvaluationMode.EXPRESSION, expressionSqlParamEvaluator);
        this.paramEvaluators.put(InputSqlParamEvaluationMode.PROPERTY, propertySqlParamEvaluator);
        this.paramEvaluators.put(InputSqlParamEvaluationMode.LEGACY, legacySqlParamEvaluator);

        this.paramEvaluators.put(InputSqlParamEvaluationMode.LITERAL, literalSqlParamEvaluator);
    }

    @Override
    public Object evaluate(InputSqlParam param)
    {
        Validate.notNull(param);

        // Every enum constant is mapped, so in practice only a null mode reaches the exception
        // below.
        InputSqlParamEvaluator paramEvaluator = this.paramEvaluators.get(param.getParamEvaluationMode());
        if (paramEvaluator != null)
        {
            return paramEvaluator.evaluate(param);
        }
        else
        {
            throw new IllegalArgumentException("No defined evaluator for parameter evaluation mode: " + param.getParamEvaluationMode());
        }
    }

}
