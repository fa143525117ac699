/*
 * Dispatches each client request to the command registered for its operation, injects the
 * collaborators the command may use, runs it and stamps the request onto the response that comes
 * back. Commands are single shared instances kept in a static enum map, so every call rewires
 * their fields before executing. A failing command becomes an error response instead of an
 * exception escaping into the communication loop.
 */
package com.garletia.mule.debugger.client.impl;

import com.garletia.mule.debugger.client.IDebuggerClientConnectionHandler;
import com.garletia.mule.debugger.client.IDebuggerRequestHandler;
import com.garletia.mule.debugger.command.AddBreakpointCommand;
import com.garletia.mule.debugger.command.DefaultCommand;
import com.garletia.mule.debugger.command.EnableExceptionBreakpointCommand;
import com.garletia.mule.debugger.command.ErrorCommand;
import com.garletia.mule.debugger.command.ExecuteScriptCommand;
import com.garletia.mule.debugger.command.ExitDebuggerCommand;
import com.garletia.mule.debugger.command.ICommand;
import com.garletia.mule.debugger.command.LoadInnerFieldsCommand;
import com.garletia.mule.debugger.command.NextStepCommand;
import com.garletia.mule.debugger.command.RemoveBreakpointCommand;
import com.garletia.mule.debugger.command.ResumeCommand;
import com.garletia.mule.debugger.command.RunToProcessorCommand;
import com.garletia.mule.debugger.command.SchedulerCommand;
import com.garletia.mule.debugger.command.UpdateFieldCommand;
import com.garletia.mule.debugger.handler.impl.BreakpointHandler;
import com.garletia.mule.debugger.mule.deployment.ComponentLocatorProvider;
import com.garletia.mule.debugger.request.DebugOperation;
import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.response.ErrorResponse;
import com.garletia.mule.debugger.response.IDebuggerResponse;
import com.garletia.mule.debugger.server.IDebuggerManager;

import java.util.EnumMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default handler which integrates the handling of all handlers of operations.
 *
 */
public class DebuggerRequestHandlerImpl implements IDebuggerRequestHandler
{

    private static final Logger logger = LoggerFactory.getLogger(DebuggerRequestHandlerImpl.class);

    private final ComponentLocatorProvider componentLocatorProvider;
    private final IDebuggerManager actionHandler;
    private final IDebuggerClientConnectionHandler clientConnectionHandler;
    private final BreakpointHandler breakpointHandler;

    /**
     * One instance per operation, shared by every handler object and every call. Because a command
     * keeps its collaborators and request in fields, each handleRequest overwrites what the
     * previous call left there.
     */
    private static final Map<DebugOperation, ICommand> commands;
    static
    {
        // EnumMap keyed by the operation enum; an operation with no entry falls back to
        // defaultCommand.
        commands = new EnumMap<>(DebugOperation.class);
        commands.put(DebugOperation.ADD_BP, new AddBreakpointCommand());
        commands.put(DebugOperation.EXCEPTION_BP, new EnableExceptionBreakpointCommand());
        commands.put(DebugOperation.ERROR, new ErrorCommand());
        commands.put(DebugOperation.EXECUTE_SCRIPT, new ExecuteScriptCommand());
        commands.put(DebugOperation.EXIT, new ExitDebuggerCommand());
        commands.put(DebugOperation.LOAD_INNER_FIELDS, new LoadInnerFieldsCommand());
        commands.put(DebugOperation.NEXT_STEP, new NextStepCommand());
        commands.put(DebugOperation.REMOVE_BP, new RemoveBreakpointCommand());
        commands.put(DebugOperation.RESUME, new ResumeCommand());
        commands.put(DebugOperation.RUN_TO, new RunToProcessorCommand());
        commands.put(DebugOperation.SCHEDULER, new SchedulerCommand());
        commands.put(DebugOperation.UDPATE_FIELDS, new UpdateFieldCommand());
    }

    /**
     * Answers with an error naming the operation. This covers a null operation, since getOrDefault
     * on an EnumMap returns the default for a null key.
     */
    private static final ICommand defaultCommand = new DefaultCommand();

    public DebuggerRequestHandlerImpl(IDebuggerManager actionHandler, IDebuggerClientConnectionHandler clientConnectionHandler,
            BreakpointHandler breakpointHandler, ComponentLocatorProvider componentLocatorProvider)
    {
        this.actionHandler = actionHandler;
        this.clientConnectionHandler = clientConnectionHandler;
        this.breakpointHandler = breakpointHandler;
        this.componentLocatorProvider = componentLocatorProvider;
    }

    @Override
    public IDebuggerResponse handleRequest(IDebuggerRequest request)
    {
        // Map values are raw ICommand, so setRequest below is unchecked. A request whose class
        // does not match the command's type parameter fails with a ClassCastException when the
        // command reads it, and the catch turns that into an error response.
        ICommand command = commands.getOrDefault(request.getOperation(), defaultCommand);
        // All five setters run on every call, even for commands that use none of them, so no
        // collaborator or request survives from an earlier call.
        command.setDebuggerManager(actionHandler);
        command.setClientConnectionHandler(clientConnectionHandler);
        command.setBreakpointHandler(breakpointHandler);
        command.setRequest(request);
        command.setComponentLocatorProvider(componentLocatorProvider);
        IDebuggerResponse response;
        try
        {
            response = command.execute();
        }
        catch (Exception e)
        {
            // Only Exception is caught; an Error still propagates.
            logger.error("Exception while executing command", e);
            // Example: a RuntimeException with message "boom" in ResumeCommand gives "Unexpected
            // error: 'boom' while executing command :
            // 'com.garletia.mule.debugger.command.ResumeCommand'".
            response = new ErrorResponse("Unexpected error: '" + e.getMessage() + "' while executing command : '" + command.getClass()
                    .getName() + "'");
        }

        // Set after both paths, so error responses are tied to the request that caused them as
        // well.
        response.setRequest(request);
        return response;
    }

}
