/*
 * Expression function that reports whether its single argument is null.
 */
package com.garletia.datamapper.transform.function;

import org.mule.api.el.ExpressionLanguageContext;

public class IsNullFunction extends AbstractExpressionLanguageFunction {

    @Override
    public Object call(Object[] params, ExpressionLanguageContext context) {
        // Only the argument count is checked, so a value of any type is accepted.
        if (params.length != 1) {
            throw new IllegalArgumentException("Invalid call " + getSignatureFromParams("isnull", params) + "isnull(Object expression)");
        }
        return params[0] == null;
    }
}
