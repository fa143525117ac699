/*
 * Serializable debugger event that carries one ObjectFieldDefinition describing an updated field
 * and passes it unchanged to the callback's field-updated handler when dispatched.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

public class UpdatedFieldResponse extends AbstractDebuggerEvent {

    private static final long serialVersionUID = 4716227539157168022L;
    private ObjectFieldDefinition payload;

    public UpdatedFieldResponse(ObjectFieldDefinition payload) {
        this.payload = payload;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onFieldUpdated(payload);
    }
}
