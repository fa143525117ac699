/*
 * Contract between the request handler and each operation. The handler calls every setter to
 * supply collaborators and the request, then calls execute, whose result is the response sent to
 * the client. The type parameter ties a command to the request class it reads.
 */
package com.garletia.mule.debugger.command;

import com.garletia.mule.debugger.client.IDebuggerClientConnectionHandler;
import com.garletia.mule.debugger.handler.impl.BreakpointHandler;
import com.garletia.mule.debugger.mule.deployment.ComponentLocatorProvider;
import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.response.IDebuggerResponse;
import com.garletia.mule.debugger.server.IDebuggerManager;

public interface ICommand<T extends IDebuggerRequest>
{

    IDebuggerResponse execute();
    void setDebuggerManager(IDebuggerManager debuggerManager);
    void setClientConnectionHandler(IDebuggerClientConnectionHandler clientConnectionHandler);
    void setBreakpointHandler(BreakpointHandler breakpointHandler);
    void setComponentLocatorProvider(ComponentLocatorProvider componentLocatorProvider);
    void setRequest(T request);
}
