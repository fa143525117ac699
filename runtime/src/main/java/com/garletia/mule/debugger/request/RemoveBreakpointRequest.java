/*
 * Carries breakpoints to be removed. getOperation reports REMOVE_BP, and getBreakpoints exposes
 * the stored array.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.dto.Breakpoint;

public class RemoveBreakpointRequest extends AbstractDebuggerRequest
{

    private static final long serialVersionUID = -4745472909716089301L;

    private Breakpoint[] breakpoints;

    /**
     * @param breakpoints
     *            the breakpoints to remove
     */
    public RemoveBreakpointRequest(Breakpoint... breakpoints)
    {
        // The varargs array reference is kept without copying. An empty call gives an empty array,
        // and passing an explicit null array stores null.
        this.breakpoints = breakpoints;
    }

    @Override
    public DebugOperation getOperation()
    {
        return DebugOperation.REMOVE_BP;
    }

    public Breakpoint[] getBreakpoints()
    {
        return breakpoints;
    }

}
