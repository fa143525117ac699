/*
 * Reports the new on or off state of exception breakpoints to the callback's
 * onExceptionBreakpointStatusChange.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

public class ExceptionBreakpointStatusChangedResponse extends AbstractDebuggerEvent {
    private static final long serialVersionUID = 8037599144198739205L;
    /**
     * Boxed Boolean, so null is accepted and passed on unchanged to the callback.
     */
    private Boolean status;

    public ExceptionBreakpointStatusChangedResponse(Boolean status) {
        this.status = status;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onExceptionBreakpointStatusChange(this.status);
    }
}
