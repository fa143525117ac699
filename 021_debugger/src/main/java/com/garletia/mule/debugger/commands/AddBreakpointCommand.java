package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.commons.Breakpoint;
import com.garletia.mule.debugger.response.BreakpointAddedResponse;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;

import java.util.Arrays;

/**
 * Command used to add a breakpoint into a component
 */
public class AddBreakpointCommand extends AbstractCommand {

	private Breakpoint[] breakpoints;

	/**
	 * Build a new instance for the command.
	 *
	 * @param breakpoint the breakpoints to add.
	 */
	public AddBreakpointCommand(Breakpoint... breakpoint) {
		breakpoints = breakpoint;
	}

	@Override
	public IDebuggerServerEvent execute() {
		// A call with no arguments gives an empty array, so nothing is added and the response
		// lists none.
		for (Breakpoint breakpoint : breakpoints) {
			getBreakpointHandler().addBreakpoint(breakpoint);
		}
		// The response lists every requested breakpoint in argument order, whatever the handler
		// did with each one.
		return new BreakpointAddedResponse(Arrays.asList(breakpoints));
	}
}
