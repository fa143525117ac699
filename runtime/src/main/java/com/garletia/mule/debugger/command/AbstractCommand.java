/*
 * Base for every command. It holds the collaborators and the request that the handler injects
 * before execute and exposes them to subclasses through getters. The type parameter fixes the
 * request class a subclass reads, so subclass code uses getRequest without casting.
 */
package com.garletia.mule.debugger.command;

import com.garletia.mule.debugger.client.IDebuggerClientConnectionHandler;
import com.garletia.mule.debugger.handler.impl.BreakpointHandler;
import com.garletia.mule.debugger.mule.deployment.ComponentLocatorProvider;
import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.server.IDebuggerManager;
import com.garletia.mule.debugger.server.impl.MuleDebuggingContext;

public abstract class AbstractCommand<T extends IDebuggerRequest>
        implements ICommand<T>
{

    private IDebuggerManager debuggerManager;
    private IDebuggerClientConnectionHandler clientConnectionHandler;
    private BreakpointHandler breakpointHandler;
    private ComponentLocatorProvider componentLocatorProvider;
    /**
     * Typed as T, but it is checked against T only when a subclass reads it, because the handler
     * sets it through a raw reference.
     */
    private T request;

    public IDebuggerManager getDebuggerManager()
    {
        return debuggerManager;
    }

    @Override
    public void setDebuggerManager(IDebuggerManager debuggerManager)
    {
        this.debuggerManager = debuggerManager;
    }

    @Override
    public void setClientConnectionHandler(IDebuggerClientConnectionHandler clientConnectionHandler)
    {
        this.clientConnectionHandler = clientConnectionHandler;
    }

    @Override
    public void setBreakpointHandler(BreakpointHandler breakpointHandler)
    {
        this.breakpointHandler = breakpointHandler;
    }

    /**
     * Reads the current debugging event through the debugger manager's execution manager. It needs
     * setDebuggerManager to have run first; otherwise it throws a NullPointerException.
     */
    public MuleDebuggingContext getMuleDebuggingMessage()
    {
        return debuggerManager.getMuleExecutionManager().getDebuggingEvent();
    }

    public IDebuggerClientConnectionHandler getClientConnectionHandler()
    {
        return clientConnectionHandler;
    }

    public BreakpointHandler getBreakpointHandler()
    {
        return breakpointHandler;
    }

    @Override
    public void setComponentLocatorProvider(ComponentLocatorProvider componentLocatorProvider)
    {
        this.componentLocatorProvider = componentLocatorProvider;
    }

    public ComponentLocatorProvider getComponentLocatorProvider()
    {
        return componentLocatorProvider;
    }

    @Override
    public void setRequest(T request)
    {
        this.request = request;
    }

    /**
     * Protected, so only subclasses read the request.
     */
    protected T getRequest()
    {
        return request;
    }
}
