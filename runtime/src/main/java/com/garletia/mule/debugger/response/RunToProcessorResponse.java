/*
 * Response with no data that calls the callback's onRunToProcessorExecuted; its only state is the
 * inherited request.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class RunToProcessorResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = 8804766894608365204L;

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onRunToProcessorExecuted();
    }
}
