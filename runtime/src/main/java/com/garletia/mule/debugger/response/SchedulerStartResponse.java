/*
 * Response with no data that calls the callback's onSchedulerStart; it holds nothing but the
 * inherited request.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class SchedulerStartResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = 1634447108607718715L;

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onSchedulerStart();
    }

}
