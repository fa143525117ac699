package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

/**
 * This message is sent as a response to Polling "stop" action indicating to UIs that the action was executed
 * correctly
 *
 */
public class PollStopResponse extends AbstractDebuggerEvent {

    private static final long serialVersionUID = 127310137401284383L;

    /**
     * Carries no data; receiving it means the poll stop action succeeded.
     */
    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onPollStop();
    }
}
