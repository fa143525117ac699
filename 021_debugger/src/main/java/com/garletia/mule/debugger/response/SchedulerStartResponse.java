/*
 * Serializable debugger event with no payload; dispatching it only calls the callback's
 * scheduler-start handler.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

public class SchedulerStartResponse extends AbstractDebuggerEvent {

    private static final long serialVersionUID = 1634447108607718715L;

    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onSchedulerStart();
    }
}
