package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.MuleDebuggingContext;
import com.garletia.mule.debugger.server.BreakpointHandler;
import com.garletia.mule.debugger.server.ComponentLocatorProvider;
import com.garletia.mule.debugger.server.DebuggerClientConnectionHandler;
import com.garletia.mule.debugger.server.DebuggerManager;

/**
 * Base abstract class for a {@link ICommand}
 * It holds the {@link DebuggerManager} instance and the handlers used by this command
 */
public abstract class AbstractCommand implements ICommand {

	/**
	 * The four collaborators start null and are filled in through the ICommand setters; a subclass
	 * using one that was never set fails with a NullPointerException in execute.
	 */
	private DebuggerManager debuggerManager;
	private DebuggerClientConnectionHandler clientConnectionHandler;
	private BreakpointHandler breakpointHandler;
	private ComponentLocatorProvider componentLocatorProvider;

	/**
	 * @return the {@link DebuggerManager} instance.
	 */
	public DebuggerManager getDebuggerManager() {
		return debuggerManager;
	}

	/**
	 * Set the {@link DebuggerManager} instance.
	 *
	 * @param handler the handler
	 */
	@Override
	public void setDebuggerManager(DebuggerManager handler) {
		this.debuggerManager = handler;
	}

	@Override
	public void setClientConnectionHandler(DebuggerClientConnectionHandler clientConnectionHandler) {
		this.clientConnectionHandler = clientConnectionHandler;
	}

	@Override
	public void setBreakpointHandler(BreakpointHandler breakpointHandler) {
		this.breakpointHandler = breakpointHandler;
	}

	/**
	 * A convenient method that returns the {@link MuleDebuggingContext} currently being debugged
	 * thru the Mule execution manager
	 *
	 * @return the debugging message
	 */
	public MuleDebuggingContext getMuleDebuggingMessage() {
		// Reads through the Mule execution manager, not the current execution manager, so it
		// depends on the debugger manager being set and on a debugging event being present.
		return debuggerManager.getMuleExecutionManager().getDebuggingEvent();
	}

	/**
	 *  Return the client connection.
	 * @return the client connection.
	 */
	public DebuggerClientConnectionHandler getClientConnectionHandler() {
		return clientConnectionHandler;
	}

	public BreakpointHandler getBreakpointHandler() {
		return breakpointHandler;
	}

	@Override
	public void setComponentLocatorProvider(ComponentLocatorProvider componentLocatorProvider) {
		this.componentLocatorProvider = componentLocatorProvider;
	}

	public ComponentLocatorProvider getComponentLocatorProvider() {
		return componentLocatorProvider;
	}
}
