/*
 * Expression function that turns one Number into a Boolean, and returns null for null.
 */
package com.garletia.datamapper.transform.function;

import org.mule.api.el.ExpressionLanguageContext;

public class Num2BoolFunction extends AbstractExpressionLanguageFunction {

    @Override
    public Object call(Object[] params, ExpressionLanguageContext context) {
        if (params.length != 1 || !isNumber(params[0])) {
            throw new IllegalArgumentException("Invalid call " + getSignatureFromParams("num2bool", params) + " to num2bool(Number num)");
        }
        if (params[0] == null) {
            return null;
        }
        Number number = (Number)params[0];
        // Only a value whose longValue is exactly 1 gives true: 0 and 2 give false, and 1.5 gives
        // true because longValue truncates it to 1.
        return number.longValue() == 1;
    }
}
