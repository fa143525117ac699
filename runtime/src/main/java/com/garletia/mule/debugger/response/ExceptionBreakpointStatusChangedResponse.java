/*
 * Reports an exception-breakpoint status by passing the stored flag to the callback's
 * onExceptionBreakpointStatusChange.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class ExceptionBreakpointStatusChangedResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = 8037599144198739205L;

    /**
     * A boxed Boolean, so it can also be null and reaches the callback that way.
     */
    private final Boolean status;

    public ExceptionBreakpointStatusChangedResponse(Boolean status)
    {
        this.status = status;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onExceptionBreakpointStatusChange(status);
    }
}
