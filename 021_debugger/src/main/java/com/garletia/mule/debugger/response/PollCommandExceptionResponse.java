package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;
import com.garletia.mule.debugger.exception.RemoteDebugException;

/**
 * This message is sent as a response to "poll now" operation indicating that something went wrong when executing
 * the operation
 *
 */
public class PollCommandExceptionResponse    extends AbstractDebuggerEvent {

    private static final long serialVersionUID = 5085066356710101097L;

    /**
     * the exception thrown
     */
    private RemoteDebugException exception;

    public PollCommandExceptionResponse(RemoteDebugException exception) {
        this.exception = exception;
    }

    public RemoteDebugException getException() {
        return exception;
    }

    /**
     * Forwards the failure of a "poll now" request to onPollActionException; the exception is
     * passed exactly as it was stored.
     */
    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onPollActionException(getException());
    }
}
