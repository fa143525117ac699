/*
 * Sends one ObjectFieldDefinition to the callback's onFieldUpdated. With no getter, the callback
 * is the only reader of the payload.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.dto.ObjectFieldDefinition;
import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class UpdatedFieldResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = 4716227539157168022L;
    /**
     * Stored without a check, so a null payload reaches onFieldUpdated as null.
     */
    private final ObjectFieldDefinition payload;

    public UpdatedFieldResponse(ObjectFieldDefinition payload)
    {
        this.payload = payload;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onFieldUpdated(this.payload);

    }
}
