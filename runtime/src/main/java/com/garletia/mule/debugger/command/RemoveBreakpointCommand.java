/*
 * Removes each breakpoint in the request from the breakpoint handler, in request order, and echoes
 * the same breakpoints back in the response.
 */
package com.garletia.mule.debugger.command;

import com.garletia.mule.debugger.dto.Breakpoint;
import com.garletia.mule.debugger.request.RemoveBreakpointRequest;
import com.garletia.mule.debugger.response.BreakpointRemovedResponse;
import com.garletia.mule.debugger.response.IDebuggerResponse;

import java.util.Arrays;

/**
 * Removes given breakpoint.
 *
 * Manages the {@link RemoveBreakpointRequest} command
 *
 */
public class RemoveBreakpointCommand extends AbstractCommand<RemoveBreakpointRequest> {

  @Override
  public IDebuggerResponse execute() {
    for (Breakpoint breakpoint : getRequest().getBreakpoints()) {
      getBreakpointHandler().removeBreakpoint(breakpoint);
    }
    // The response lists exactly what was requested, including breakpoints that were not
    // registered.
    return new BreakpointRemovedResponse(Arrays.asList(getRequest().getBreakpoints()));
  }

}
