/*
 * Carries an error message and delivers it to the callback's onError; getErrorMessage also returns
 * it directly.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class ErrorResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = -7067725770228409329L;
    /**
     * May be null, since the constructor stores it without a check.
     */
    private final String errorMessage;

    public ErrorResponse(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onError(this.errorMessage);
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
