package com.garletia.mule.debugger.client;

import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.response.IDebuggerResponse;

/**
 * Turns one client request into one response; the caller sends whatever is returned straight back
 * to the client.
 */
public interface IDebuggerRequestHandler
{

    /**
     * Execute the request from a client. It blocks until the operation is finished.
     *
     * @param request the request in order to handle.
     * @return a {@link IDebuggerResponse}.
     */
    IDebuggerResponse handleRequest(IDebuggerRequest request);
}
