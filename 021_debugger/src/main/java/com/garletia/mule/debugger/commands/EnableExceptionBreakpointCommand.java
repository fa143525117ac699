package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.response.ExceptionBreakpointStatusChangedResponse;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;

/**
 * Command used to enable or disable the exception breakpoint
 *
 */
public class EnableExceptionBreakpointCommand extends AbstractCommand {

	private boolean enabled;

	/**
	 * Build a new instance for the command.
	 *
	 * @param enabled if the breakpoint should be set or unset
	 */
	public EnableExceptionBreakpointCommand(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	public IDebuggerServerEvent execute() {
		// The response reports the state read back from the handler after setting it, not the
		// requested value.
		getBreakpointHandler().setExceptionBreakpoint(enabled);
		return new ExceptionBreakpointStatusChangedResponse(getBreakpointHandler().isExceptionBreakpoint());
	}
}
