/*
 * Carries a RemoteDebugException and delivers it to the callback's onScriptEvaluationException;
 * getException returns it directly too.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class ScriptExceptionResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = -6062210260432607713L;

    private final RemoteDebugException exception;

    public ScriptExceptionResponse(RemoteDebugException exception)
    {
        this.exception = exception;

    }

    public RemoteDebugException getException()
    {
        return this.exception;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        // Reads the field through getException, so a subclass that overrides the getter changes
        // what the callback receives.
        callback.onScriptEvaluationException(this.getException());
    }
}
