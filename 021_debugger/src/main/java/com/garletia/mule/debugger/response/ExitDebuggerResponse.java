/*
 * Event with no payload that tells the callback the debugger is exiting, through onExit.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

public class ExitDebuggerResponse extends AbstractDebuggerEvent {
    private static final long serialVersionUID = -5956133501353982184L;
    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onExit();
    }
}
