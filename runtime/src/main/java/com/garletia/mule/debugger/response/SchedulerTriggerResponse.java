/*
 * Response with no data that calls the callback's onSchedulerTrigger; it holds nothing but the
 * inherited request.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class SchedulerTriggerResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = 3245313065063261191L;

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onSchedulerTrigger();
    }

}
