/*
 * Carries the breakpoints reported as added and, when dispatched, hands them to the callback's
 * onBreakpointsAdded.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;
import com.garletia.mule.debugger.commons.Breakpoint;

import java.util.List;

public class BreakpointAddedResponse extends AbstractDebuggerEvent {

    private static final long serialVersionUID = 975326906482272083L;
    private List<Breakpoint> breakpoints;

    /**
     * The list is kept as given, not copied, so later changes by the caller are what the callback
     * sees.
     */
    public BreakpointAddedResponse(List<Breakpoint> breakpoints) {
        this.breakpoints = breakpoints;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback) {
        callback.onBreakpointsAdded(this.breakpoints);
    }
}
