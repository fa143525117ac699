/*
 * Checked exception that carries a failure as an ObjectFieldDefinition, so the failure can be
 * shown like any inspected field.
 */
package com.garletia.mule.debugger.exception;

import com.garletia.mule.debugger.dto.FieldPath;
import com.garletia.mule.debugger.dto.ObjectFieldDefinition;

import java.util.ArrayList;

public class RemoteDebugException extends Exception
{
    private static final long serialVersionUID = 5707147355880122686L;
    private final ObjectFieldDefinition exception;

    public RemoteDebugException(String message, Exception e)
    {
        // Only the message reaches the superclass. The original exception survives only as its
        // canonical class name and String.valueOf text, stored in an editable, childless node
        // named "exception".
        super(message);
        this.exception = new ObjectFieldDefinition("exception", 
                                                   e.getClass().getCanonicalName(), 
                                                   String.valueOf(e), 
                                                   new ArrayList<>(), 
                                                   0,
                                                   new FieldPath("exception"),
                                                   null);
    }

    public ObjectFieldDefinition getException()
    {
        return exception;
    }
}
