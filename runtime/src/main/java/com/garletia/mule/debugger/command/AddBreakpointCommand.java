/*
 * Registers each breakpoint of the request with the breakpoint handler, then lists the same
 * breakpoints back to the client.
 */
package com.garletia.mule.debugger.command;

import com.garletia.mule.debugger.dto.Breakpoint;
import com.garletia.mule.debugger.request.AddBreakpointRequest;
import com.garletia.mule.debugger.response.BreakpointAddedResponse;
import com.garletia.mule.debugger.response.IDebuggerResponse;

import java.util.Arrays;

public class AddBreakpointCommand extends AbstractCommand<AddBreakpointRequest>
{

    @Override
    public IDebuggerResponse execute()
    {
        for (Breakpoint breakpoint: getRequest().getBreakpoints())
        {
            getBreakpointHandler().addBreakpoint(breakpoint);
        }

        // getBreakpoints yields an array, so it is wrapped as a list for the response.
        return new BreakpointAddedResponse(Arrays.asList(getRequest().getBreakpoints()));
    }
}
