package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;

/**
 * Handles one client request and produces the reply event.
 */
public interface IDebuggerRequestHandler {

    /**
     * @return the server event to send back to the client
     */
    IDebuggerServerEvent handleRequest(IDebuggerRequest request);
}
