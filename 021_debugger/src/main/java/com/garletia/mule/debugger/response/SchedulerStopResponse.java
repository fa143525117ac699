/*
 * Serializable debugger event with no payload; dispatching it only calls the callback's
 * scheduler-stop handler.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

public class SchedulerStopResponse extends AbstractDebuggerEvent {

    private static final long serialVersionUID = 127310137401284383L;

    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onSchedulerStop();
    }
}
