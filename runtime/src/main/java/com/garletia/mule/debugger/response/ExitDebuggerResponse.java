/*
 * Response with no data whose only behaviour is calling the callback's onExit; the inherited
 * request is its sole state.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class ExitDebuggerResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = -5956133501353982184L;

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onExit();
    }

}
