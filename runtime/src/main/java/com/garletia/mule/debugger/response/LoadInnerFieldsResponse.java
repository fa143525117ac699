/*
 * Carries one ObjectFieldDefinition result to the callback's onInnerFieldsLoaded. There is no
 * getter, so the callback is the only way to read it.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.dto.ObjectFieldDefinition;
import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class LoadInnerFieldsResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = 4748641013966721210L;
    private final ObjectFieldDefinition result;

    public LoadInnerFieldsResponse(ObjectFieldDefinition result)
    {
        this.result = result;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onInnerFieldsLoaded(this.result);
    }
}
