package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

/**
 * This message is sent as a response to Polling "trigger" action indicating to UIs that the action was executed
 * correctly
 *
 */
public class PollTriggerResponse extends AbstractDebuggerEvent {

    private static final long serialVersionUID = 3245313065063261191L;

    /**
     * Carries no data; receiving it means the poll trigger action succeeded.
     */
    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onPollTrigger();
    }
}
