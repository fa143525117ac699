package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

/**
 * Carries no data. Delivering it tells the client that one step has run.
 */
public class NextStepResponse extends AbstractDebuggerEvent {
    private static final long serialVersionUID = -1438111128500802945L;

    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onNextStepExecuted();
    }
}
