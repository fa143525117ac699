/*
 * Declares the server side of the exchange: read a request, send back a response, and close.
 */
package com.garletia.mule.debugger.transport;

import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.response.IDebuggerResponse;

public interface IServerDebuggerProtocol{

    public IDebuggerRequest getRequest();

    public void sendResponse(IDebuggerResponse result);

    void close();
}
