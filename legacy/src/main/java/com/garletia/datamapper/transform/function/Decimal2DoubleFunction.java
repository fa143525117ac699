/*
 * Expression function that converts one BigDecimal to a Double, and returns null for null.
 */
package com.garletia.datamapper.transform.function;

import java.math.BigDecimal;

import org.mule.api.el.ExpressionLanguageContext;

public class Decimal2DoubleFunction extends AbstractExpressionLanguageFunction {

    @Override
    public Object call(Object[] params, ExpressionLanguageContext context) {
        if (params.length != 1 || !isDecimal(params[0])) {
            throw new IllegalArgumentException("Invalid call " + getSignatureFromParams("decimal2double", params) + " decimal2double(Decimal num)");
        }
        BigDecimal param = (BigDecimal) params[0];
        if (param == null) {
            return null;
        }
        // doubleValue rounds to the nearest double, and magnitudes beyond the double range become
        // infinity, so precision can be lost.
        return param.doubleValue();
    }
}
