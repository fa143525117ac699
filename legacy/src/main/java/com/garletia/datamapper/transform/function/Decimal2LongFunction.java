/*
 * Expression function that converts one BigDecimal to a Long, and returns null for null.
 */
package com.garletia.datamapper.transform.function;

import java.math.BigDecimal;

import org.mule.api.el.ExpressionLanguageContext;

public class Decimal2LongFunction extends AbstractExpressionLanguageFunction {

    @Override
    public Object call(Object[] params, ExpressionLanguageContext context) {
        if (params.length != 1 || !isDecimal(params[0])) {
            throw new IllegalArgumentException("Invalid call " + getSignatureFromParams("decimal2long", params) + " to decimal2long(Decimal num)");
        }
        if (params[0] == null) {
            return null;
        }
        // longValue drops the fraction toward zero and keeps the low 64 bits, so -7.5 gives -7.
        return ((BigDecimal)params[0]).longValue();
    }
}
