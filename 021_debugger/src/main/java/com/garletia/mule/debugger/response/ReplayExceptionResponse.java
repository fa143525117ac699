package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;
import com.garletia.mule.debugger.exception.RemoteDebugException;

/**
 * This message is sent as a response to "replay" operation indicating that something went wrong when executing
 * the action
 *
 */
public class ReplayExceptionResponse     extends AbstractDebuggerEvent {

    private static final long serialVersionUID = 1682853878113081572L;
    /**
     * the exception thrown
     */
    private RemoteDebugException exception;

    /**
     * The exception is stored as given and is the only payload.
     */
    public ReplayExceptionResponse(RemoteDebugException exception) {
        this.exception = exception;
    }

    public RemoteDebugException getException() {
        return exception;
    }

    /**
     * Reports the failed replay to onReplayException; successful replays arrive as
     * ReplayResultResponse instead.
     */
    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onReplayException(getException());
    }

}
