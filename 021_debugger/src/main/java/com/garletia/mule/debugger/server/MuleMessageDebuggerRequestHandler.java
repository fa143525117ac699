/*
 * Turns each client request into a command and injects the session manager, connection handler,
 * breakpoint handler and component locator provider into it. It then executes the command and
 * returns its response linked back to the request. Failures inside a command become an error
 * response instead of propagating to the caller.
 */
package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.commands.ICommand;
import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.response.ErrorResponse;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleMessageDebuggerRequestHandler implements IDebuggerRequestHandler {

    private static transient Logger logger = LoggerFactory.getLogger(MuleMessageDebuggerRequestHandler.class.getName());
    private final ComponentLocatorProvider componentLocatorProvider;
    private DebuggerManager actionHandler;
    private DebuggerClientConnectionHandler clientConnectionHandler;
    private BreakpointHandler breakpointHandler;

    public MuleMessageDebuggerRequestHandler(DebuggerManager actionHandler, DebuggerClientConnectionHandler clientConnectionHandler, BreakpointHandler breakpointHandler, ComponentLocatorProvider componentLocatorProvider) {
        this.actionHandler = actionHandler;
        this.clientConnectionHandler = clientConnectionHandler;
        this.breakpointHandler = breakpointHandler;
        this.componentLocatorProvider = componentLocatorProvider;
    }

    @Override
    public IDebuggerServerEvent handleRequest(IDebuggerRequest request) {
        ICommand command = request.createCommand();
        // All four collaborators are set on every command before execute, whichever of them the
        // command uses.
        command.setDebuggerManager(actionHandler);
        command.setClientConnectionHandler(clientConnectionHandler);
        command.setBreakpointHandler(breakpointHandler);
        command.setComponentLocatorProvider(componentLocatorProvider);
        IDebuggerServerEvent response;
        try {
            response = command.execute();
        } catch (Exception e) {
            logger.error("Exception while executing command", e);
            // TODO: Add the stack
            response = new ErrorResponse("Unexpected error: '" + e.getMessage() + "' while executing command : '" + command.getClass().getName() + "'");
        }
        // Set on both success and error responses, so the client can match each response to its
        // request.
        response.setRequest(request);
        return response;
    }
}
