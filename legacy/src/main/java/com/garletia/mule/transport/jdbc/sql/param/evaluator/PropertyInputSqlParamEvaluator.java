/*
 * Resolves an input value by using it as a key into the given properties map; a missing key yields
 * null.
 */
package com.garletia.mule.transport.jdbc.sql.param.evaluator;

import com.garletia.mule.transport.jdbc.sql.param.InputSqlParam;

import java.util.Map;

import org.apache.commons.lang.Validate;

public class PropertyInputSqlParamEvaluator implements InputSqlParamEvaluator
{

    private final Map properties;

    public PropertyInputSqlParamEvaluator(Map properties)
    {
        super();
        // A null map throws IllegalArgumentException.
        Validate.notNull(properties);
        this.properties = properties;
    }

    @Override
    public Object evaluate(InputSqlParam param)
    {
        return properties.get(param.getValue());
    }

}
