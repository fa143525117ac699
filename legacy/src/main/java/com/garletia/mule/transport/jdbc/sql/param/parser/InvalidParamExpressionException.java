/*
 * Unchecked error for a malformed parameter or type expression, optionally wrapping an inner
 * cause.
 */
package com.garletia.mule.transport.jdbc.sql.param.parser;

public class InvalidParamExpressionException extends RuntimeException
{

    public InvalidParamExpressionException(String msg)
    {
        super(msg);
    }
    
    public InvalidParamExpressionException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
