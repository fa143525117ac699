/*
 * Expression function that turns one Long into a Date, and returns null for null.
 */
package com.garletia.datamapper.transform.function;

import java.util.Date;

import org.mule.api.el.ExpressionLanguageContext;

public class Long2DateFunction extends AbstractExpressionLanguageFunction {

    @Override
    public Object call(Object[] params, ExpressionLanguageContext context) {
        if (params.length != 1 || !isLong(params[0])) {
            throw new IllegalArgumentException("Invalid call " + getSignatureFromParams("long2date", params) + " to long2date(Long num)");
        }
        if (params[0] == null) {
            return null;
        }
        Long number = (Long) params[0];
        // The number is read as milliseconds since the epoch, so 1000 gives one second after it.
        return new Date(number);
    }
}
