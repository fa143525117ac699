/*
 * Wraps a RemoteDebugException from a failed scheduler command as a serializable debugger event;
 * dispatching it hands that exception to the callback's scheduler-action-exception handler.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;
import com.garletia.mule.debugger.exception.RemoteDebugException;

public class SchedulerCommandExceptionResponse extends AbstractDebuggerEvent {

    private static final long serialVersionUID = 5085066356710101097L;
    /**
     * Set only by the constructor; a null argument reaches the callback as null.
     */
    private RemoteDebugException exception;

    public SchedulerCommandExceptionResponse(RemoteDebugException exception) {
        this.exception = exception;
    }

    public RemoteDebugException getException() {
        return exception;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onSchedulerActionException(getException());
    }
}
