/*
 * Checked exception that carries a serializable field-description snapshot of the exception that
 * caused it, along with a message.
 */
package com.garletia.mule.debugger.exception;

import com.garletia.mule.debugger.response.ObjectFieldDefinition;
import com.garletia.mule.debugger.response.ObjectFieldDefinitionFactory;

import java.nio.charset.Charset;

public class RemoteDebugException extends Exception
{

    private ObjectFieldDefinition exception;

    public RemoteDebugException(String message, Exception e)
    {
        super(message);
        // Only the message is passed to super. The original exception is kept as this description,
        // built with the default charset and the null accessor.
        exception = ObjectFieldDefinitionFactory.createFromObject(e,"exception", "exception", Charset.defaultCharset(),ObjectFieldDefinitionFactory.NULL_DW_ACCESSOR);
    }

    public ObjectFieldDefinition getException()
    {
        return exception;
    }

    public void setException(ObjectFieldDefinition exception)
    {
        this.exception = exception;
    }


}
