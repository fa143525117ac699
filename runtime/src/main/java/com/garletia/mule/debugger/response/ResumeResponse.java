/*
 * Response with no data that only calls the callback's onResume; the inherited request is its sole
 * state.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class ResumeResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = 104604992838360224L;

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onResume();
    }
}
