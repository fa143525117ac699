/*
 * Carries a RemoteDebugException and hands it to the callback's onSchedulerActionException.
 * getException also exposes it directly.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class SchedulerCommandExceptionResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = 5085066356710101097L;

    private final RemoteDebugException exception;

    public SchedulerCommandExceptionResponse(RemoteDebugException exception)
    {
        // The explicit super() only runs the base constructor, which leaves the request unset
        // until setRequest.
        super();
        this.exception = exception;
    }

    public RemoteDebugException getException()
    {
        return this.exception;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onSchedulerActionException(this.getException());
    }
}
