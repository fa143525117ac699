/*
 * Switches the exception breakpoint on or off as the request asks, then reports the flag held by
 * the breakpoint handler.
 */
package com.garletia.mule.debugger.command;

import com.garletia.mule.debugger.request.EnableExceptionBreakpointRequest;
import com.garletia.mule.debugger.response.ExceptionBreakpointStatusChangedResponse;
import com.garletia.mule.debugger.response.IDebuggerResponse;

public class EnableExceptionBreakpointCommand extends AbstractCommand<EnableExceptionBreakpointRequest>
{

    @Override
    public IDebuggerResponse execute()
    {
        getBreakpointHandler().setExceptionBreakpoint(getRequest().getEnabled());
        // The status is read back after setting instead of echoed from the request, so the
        // response shows what the handler actually holds.
        return new ExceptionBreakpointStatusChangedResponse(getBreakpointHandler()
                .isExceptionBreakpoint());
    }
}
