package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.response.ExitDebuggerResponse;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;

/**
 * Command used to signal an exit of the debugger execution
 */
public class ExitDebuggerCommand extends AbstractCommand {

	@Override
	public IDebuggerServerEvent execute() {
		// The client is disconnected before the response is built, so the exit response may not
		// reach it.
		getClientConnectionHandler().disconnectClient();
		return new ExitDebuggerResponse();
	}
}
