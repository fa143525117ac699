/*
 * Carries breakpoints to be added and reports its kind through getOperation instead of building a
 * command.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.dto.Breakpoint;

public class AddBreakpointRequest extends AbstractDebuggerRequest
{

    private static final long serialVersionUID = 1259106607591834140L;

    private Breakpoint[] breakpoints;

    public AddBreakpointRequest(Breakpoint... breakpoints)
    {
        // The varargs array is stored as-is, so later changes by the caller show up through
        // getBreakpoints. A call with no arguments stores an empty array.
        this.breakpoints = breakpoints;
    }

    @Override
    public DebugOperation getOperation()
    {
        return DebugOperation.ADD_BP;
    }

    public Breakpoint[] getBreakpoints()
    {
        return breakpoints;
    }

}
