/*
 * Expression function that converts one BigDecimal to an Integer, and returns null for null.
 */
package com.garletia.datamapper.transform.function;

import java.math.BigDecimal;

import org.mule.api.el.ExpressionLanguageContext;

public class Decimal2IntegerFunction extends AbstractExpressionLanguageFunction {

    @Override
    public Object call(Object[] params, ExpressionLanguageContext context) {
        if (params.length != 1 || !isDecimal(params[0])) {
            throw new IllegalArgumentException("Invalid call " + getSignatureFromParams("decimal2integer", params) + "decimal2integer(Decimal num)");
        }
        if (params[0] == null) {
            return null;
        }
        // intValue drops the fraction and keeps the low 32 bits, so 2.9 gives 2 and 2147483648
        // gives -2147483648.
        return ((BigDecimal)params[0]).intValue();
    }
}
