/*
 * Expression function that converts one Double to a Long, and returns null for null.
 */
package com.garletia.datamapper.transform.function;

import org.mule.api.el.ExpressionLanguageContext;

public class Double2LongFunction extends AbstractExpressionLanguageFunction {

    @Override
    public Object call(Object[] params, ExpressionLanguageContext context) {
        if (params.length != 1 || !isDouble(params[0])) {
            throw new IllegalArgumentException("Invalid call " + getSignatureFromParams("double2long", params) + " double2long(Double num)");
        }
        if (params[0] == null) {
            return null;
        }
        // longValue truncates toward zero, clamps to the long range and maps NaN to 0; e.g. -2.7
        // gives -2.
        return ((Double)params[0]).longValue();
    }
}
