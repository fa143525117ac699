/*
 * Expression function that maps one Boolean to the Integer 1 for true and 0 for false, and returns
 * null for null.
 */
package com.garletia.datamapper.transform.function;

import org.mule.api.el.ExpressionLanguageContext;

public class Bool2NumFunction extends AbstractExpressionLanguageFunction {

    @Override
    public Object call(Object[] params, ExpressionLanguageContext context) {
        // A call with any count other than one, or with a non-Boolean argument, throws; null
        // passes this check.
        if (params.length != 1 || !isBoolean(params[0])) {
            throw new IllegalArgumentException("Invalid call " + getSignatureFromParams("bool2num", params) + " to bool2num(Boolean val)");
        }
        Boolean param = (Boolean) params[0];
        if (params[0] == null) {
            return null;
        }
        return param ? 1 : 0;
    }
}
