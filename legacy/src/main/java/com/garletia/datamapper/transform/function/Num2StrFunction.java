/*
 * Expression function that returns String.valueOf of its single argument, or null for null.
 */
package com.garletia.datamapper.transform.function;

import org.mule.api.el.ExpressionLanguageContext;

public class Num2StrFunction extends AbstractExpressionLanguageFunction {

    @Override
    public Object call(Object[] params, ExpressionLanguageContext context) {
        // Only the count is checked, so a value of any type is accepted; e.g. 42 gives "42".
        if (params.length != 1) {
            throw new IllegalArgumentException("Invalid call " + getSignatureFromParams("num2str", params) + " to num2str(Number num)");
        }
        if (params[0] == null) {
            return null;
        }
        return String.valueOf(params[0]);
    }
}
