package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

/**
 * This message is sent as a response to Polling "start" action indicating to UIs that the action was executed
 * correctly
 *
 */
public class PollStartResponse extends AbstractDebuggerEvent {

    private static final long serialVersionUID = 1634447108607718715L;

    /**
     * Carries no data; receiving it means the poll start action succeeded.
     */
    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onPollStart();
    }
}
