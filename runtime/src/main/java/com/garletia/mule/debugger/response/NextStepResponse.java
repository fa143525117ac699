/*
 * Response with no data that calls the callback's onNextStepExecuted; apart from the inherited
 * request it holds nothing.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class NextStepResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = -1438111128500802945L;

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onNextStepExecuted();
    }

}
