package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

/**
 * Event that does nothing. Used to return if there is no need to notify the response of an event
 */
public class VoidResponse extends AbstractDebuggerEvent {

    private static final long serialVersionUID = -6045588074982777916L;

    /**
     * Left empty on purpose, so dispatching this response never touches the callback.
     */
    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
    }
}
