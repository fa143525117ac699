/*
 * Expression function that turns one Date into its time as a Long, and returns null for null.
 */
package com.garletia.datamapper.transform.function;

import java.util.Date;

import org.mule.api.el.ExpressionLanguageContext;

public class Date2LongFunction extends AbstractExpressionLanguageFunction {

    @Override
    public Object call(Object[] params, ExpressionLanguageContext context) {
        if (params.length != 1 || !isDate(params[0])) {
            throw new IllegalArgumentException("Invalid call " + getSignatureFromParams("date2long", params) + " date2long(String num)");
        }
        if (params[0] == null) {
            return null;
        }
        // getTime gives milliseconds since the epoch, which is the same count that
        // Long2DateFunction turns back into a Date.
        return ((Date) params[0]).getTime();
    }
}
