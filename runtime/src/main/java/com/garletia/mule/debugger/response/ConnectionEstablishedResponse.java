/*
 * Response with no data that calls the callback's onConnected; only the inherited request travels
 * with it.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class ConnectionEstablishedResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = -5076909451510869124L;

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onConnected();
    }
}
