/*
 * Response with no data that calls the callback's onSchedulerStop; it holds nothing but the
 * inherited request.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class SchedulerStopResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = 127310137401284383L;

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onSchedulerStop();
    }

}
