package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.commons.Breakpoint;
import com.garletia.mule.debugger.response.BreakpointRemovedResponse;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;

import java.util.Arrays;

/**
 * Command that removes breakpoints
 */
public class RemoveBreakpointCommand extends AbstractCommand {

	private Breakpoint[] breakpoints;

	/**
	 * Build a new instance for the command.
	 * @param breakpoint the breakpoints to remove.
	 */
	public RemoveBreakpointCommand(Breakpoint... breakpoint) {
		this.breakpoints = breakpoint;
	}

	@Override
	public IDebuggerServerEvent execute() {
		// An empty argument list removes nothing and the response lists none.
		for (Breakpoint breakpoint : breakpoints) {
			getBreakpointHandler().removeBreakpoint(breakpoint);
		}
		return new BreakpointRemovedResponse(Arrays.asList(breakpoints));
	}
}
