package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.response.IDebuggerServerEvent;
import com.garletia.mule.debugger.server.BreakpointHandler;
import com.garletia.mule.debugger.server.ComponentLocatorProvider;
import com.garletia.mule.debugger.server.DebuggerClientConnectionHandler;
import com.garletia.mule.debugger.server.DebuggerManager;

/**
 * Interface for commands that can be executed and each one returns a {@link IDebuggerServerEvent} as response
 */
public interface ICommand {

	/**
	 * Execute this command within some debugging context.
	 * @return the event as a response to this action.
	 */
	IDebuggerServerEvent execute();

	/**
	 * Set the {@link DebuggerManager} instance.
	 * @param debuggerManager the {@link DebuggerManager} instance.
	 */
	void setDebuggerManager(DebuggerManager debuggerManager);

	/**
	 * Sets the {@link DebuggerClientConnectionHandler}.
	 * @param clientConnectionHandler the {@link DebuggerClientConnectionHandler}.
	 */
	void setClientConnectionHandler(DebuggerClientConnectionHandler clientConnectionHandler);

	/**
	 * Sets the {@link BreakpointHandler}.
	 * @param breakpointHandler the {@link BreakpointHandler}.
	 */
	void setBreakpointHandler(BreakpointHandler breakpointHandler);

	/**
	 * Set the {@link ComponentLocatorProvider} to be able to locate application components.
	 * @param componentLocatorProvider the {@link ComponentLocatorProvider}.
	 */
	void setComponentLocatorProvider(ComponentLocatorProvider componentLocatorProvider);
}
