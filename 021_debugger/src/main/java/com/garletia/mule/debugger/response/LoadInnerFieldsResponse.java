/*
 * Delivers the loaded inner fields of a variable, as one ObjectFieldDefinition, to the callback's
 * onInnerFieldsLoaded.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

public class LoadInnerFieldsResponse extends AbstractDebuggerEvent {

    private static final long serialVersionUID = 4748641013966721210L;
    private ObjectFieldDefinition result;

    public LoadInnerFieldsResponse(ObjectFieldDefinition result) {
        this.result = result;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onInnerFieldsLoaded(this.result);
    }
}
