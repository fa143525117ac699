/*
 * Base for expression-language functions. It provides type checks that mostly count null as a
 * match, so a null argument passes validation and the subclass decides what to return for it. It
 * also builds the signature of the actual call for error messages.
 */
package com.garletia.datamapper.transform.function;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.mule.api.el.ExpressionLanguageFunction;

public abstract class AbstractExpressionLanguageFunction implements ExpressionLanguageFunction {

    protected boolean isTimeZone(Object param) {
        return param == null || param instanceof TimeZone;
    }

    /**
     * Unlike the other checks, this one does not count null as a Calendar.
     */
    protected boolean isCalendar(Object param) {
        return param != null && param instanceof Calendar;
    }

    protected boolean isString(Object param) {
        return param == null || param instanceof String;
    }

    /**
     * Any Number subclass passes here, while isLong, isInteger and isDouble need that exact
     * wrapper class; e.g. an Integer fails isLong.
     */
    protected boolean isNumber(Object param) {
        return param == null || param instanceof Number;
    }

    protected boolean isLong(Object param) {
        return param == null || param instanceof Long;
    }

    protected boolean isDecimal(Object param) {
        return param == null || param instanceof BigDecimal;
    }

    protected boolean isDouble(Object param) {
        return param == null || param instanceof Double;
    }

    protected boolean isInteger(Object param) {
        return param == null || param instanceof Integer;
    }

    protected boolean isMap(Object param) {
        return param == null || param instanceof Map;
    }

    protected boolean isDate(Object param) {
        return param == null || param instanceof Date;
    }

    protected boolean isBoolean(Object param) {
        return param == null || param instanceof Boolean;
    }

    /**
     * Lists each argument's class name, or null, separated by commas and followed by a trailing
     * space; e.g. ("num2bool", ["x", null]) gives "num2bool(java.lang.String,null) " and an empty
     * array gives "num2bool() ".
     */
    protected String getSignatureFromParams(String methodName, Object[] params) {
        StringBuilder signature = new StringBuilder();
        signature.append(methodName);
        signature.append("(");
        StringBuilder arguments = new StringBuilder();
        for (Object param : params) {
            if(arguments.length() > 0){
                arguments.append(",");
            }
            if (param != null) {
                arguments.append(param.getClass().getName());
            }else{
                arguments.append("null");
            }
        }
        signature.append(arguments);
        signature.append(") ");
        return signature.toString();
    }
}
