/*
 * Carries a RemoteDebugException raised while evaluating a script as a serializable debugger
 * event, and passes it to the callback's script-evaluation-exception handler when dispatched.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;
import com.garletia.mule.debugger.exception.RemoteDebugException;

public class ScriptExceptionResponse extends AbstractDebuggerEvent {

    private static final long serialVersionUID = -6062210260432607713L;
    /**
     * Set only by the constructor; a null argument reaches the callback as null.
     */
    private RemoteDebugException exception;

    public ScriptExceptionResponse(RemoteDebugException exception) {
        this.exception = exception;
    }

    public RemoteDebugException getException() {
        return exception;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onScriptEvaluationException(getException());
    }
}
