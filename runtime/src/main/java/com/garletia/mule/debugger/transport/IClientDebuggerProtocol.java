/*
 * Declares the client side of the exchange: send a request, read a response, and close.
 */
package com.garletia.mule.debugger.transport;

import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.response.IDebuggerResponse;

public interface IClientDebuggerProtocol {

    void sendRequest(IDebuggerRequest request);

    public IDebuggerResponse getResponse();

    void close();
}
