/*
 * Event with no payload that signals a connection by calling the callback's onConnected.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

public class ConnectionEstablishedEvent extends AbstractDebuggerEvent {

    private static final long serialVersionUID = -5076909451510869124L;

    /**
     * Holds no data besides the inherited request.
     */
    public ConnectionEstablishedEvent() {
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onConnected();
    }
}
