package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.response.ErrorResponse;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;

/**
 * Command that returns an error
 */
public class ErrorCommand extends AbstractCommand {

	private Exception exception;

	/**
	 * Build a new command with the given {@link Exception}
	 *
	 * @param e the exception to be attached to the response.
	 */
	public ErrorCommand(Exception e) {
		exception = e;
	}

	@Override
	public IDebuggerServerEvent execute() {
		// Only the message is sent; a null exception makes this throw, and a null message is
		// passed through as is.
		return new ErrorResponse(exception.getMessage());
	}

}
