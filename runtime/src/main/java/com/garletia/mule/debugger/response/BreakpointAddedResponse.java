/*
 * Carries the breakpoints that were added and hands them to the callback's onBreakpointsAdded. Two
 * instances are equal when their breakpoint lists are equal.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.dto.Breakpoint;
import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

import java.util.List;
import java.util.Objects;

public class BreakpointAddedResponse extends AbstractDebuggerResponse
{

    private static final long serialVersionUID = 975326906482272083L;
    /**
     * Stored as passed, with no copy or null check, so the callback and equals see the caller's
     * own list.
     */
    private final List<Breakpoint> breakpoints;

    public BreakpointAddedResponse(List<Breakpoint> breakpoints)
    {
        this.breakpoints = breakpoints;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onBreakpointsAdded(this.breakpoints);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Comparing exact classes keeps a subclass instance from equaling this class, so equals
        // stays symmetric.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        BreakpointAddedResponse that = (BreakpointAddedResponse) o;
        return Objects.equals(breakpoints, that.breakpoints);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(breakpoints);
    }
}
