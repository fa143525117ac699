/*
 * Carries an error message and passes it to the callback's onError; the message can also be read
 * directly.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

public class ErrorResponse extends AbstractDebuggerEvent {

    private static final long serialVersionUID = -7067725770228409329L;
    private String errorMessage;

    public ErrorResponse(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onError(this.errorMessage);
    }

    /**
     * Returns the message exactly as given to the constructor, including null.
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
