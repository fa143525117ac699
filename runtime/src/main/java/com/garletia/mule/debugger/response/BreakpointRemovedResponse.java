/*
 * Carries the breakpoints that were removed and passes them to the callback's
 * onBreakpointsRemoved. Equality and hash depend only on the breakpoint list.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.dto.Breakpoint;
import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

import java.util.List;
import java.util.Objects;

public class BreakpointRemovedResponse extends AbstractDebuggerResponse
{

    private static final long serialVersionUID = -7236583753243477780L;
    /**
     * Kept as given, so a null list reaches the callback as null, and two null lists compare
     * equal.
     */
    private final List<Breakpoint> breakpoints;

    public BreakpointRemovedResponse(List<Breakpoint> breakpoints)
    {
        this.breakpoints = breakpoints;
    }

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {
        callback.onBreakpointsRemoved(this.breakpoints);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        BreakpointRemovedResponse that = (BreakpointRemovedResponse) o;
        return Objects.equals(breakpoints, that.breakpoints);
    }

    @Override
    public int hashCode()
    {
        // Agrees with equals: equal lists give equal hashes through Objects.hash.
        return Objects.hash(breakpoints);
    }
}
