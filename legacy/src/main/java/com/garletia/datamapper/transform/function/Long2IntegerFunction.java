/*
 * Expression function that narrows one Long to an Integer, and returns null for null.
 */
package com.garletia.datamapper.transform.function;

import org.mule.api.el.ExpressionLanguageContext;

public class Long2IntegerFunction extends AbstractExpressionLanguageFunction {

    @Override
    public Object call(Object[] params, ExpressionLanguageContext context) {
        if (params.length != 1 || !isLong(params[0])) {
            throw new IllegalArgumentException("Invalid call " + getSignatureFromParams("long2integer", params) + " to long2integer(Long num)");
        }
        if (params[0] == null) {
            return null;
        }
        // Narrowing keeps the low 32 bits, so 4294967297 gives 1.
        return ((Long) params[0]).intValue();
    }
}
