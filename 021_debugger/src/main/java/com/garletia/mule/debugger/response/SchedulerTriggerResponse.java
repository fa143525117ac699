/*
 * Serializable debugger event with no payload; dispatching it only calls the callback's
 * scheduler-trigger handler.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

public class SchedulerTriggerResponse extends AbstractDebuggerEvent {

    private static final long serialVersionUID = 3245313065063261191L;

    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onSchedulerTrigger();
    }
}
