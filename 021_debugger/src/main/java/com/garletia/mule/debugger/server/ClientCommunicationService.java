/*
 * Runs a blocking loop that reads each request from the protocol, passes it to the request handler
 * and sends the handler's reply back through the same protocol. Other threads can push events
 * through that protocol with sendEvent. stop only clears a volatile flag, so the loop ends after
 * the current getRequest call returns.
 */
package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;
import com.garletia.mule.debugger.transport.IServerDebuggerProtocol;

public class ClientCommunicationService
{

    private IDebuggerRequestHandler requestHandler;
    private volatile boolean keepRunning = true;
    private IServerDebuggerProtocol protocol;

    
    public ClientCommunicationService(IServerDebuggerProtocol protocol)
    {
        this.protocol = protocol;
    }
    
    public void start()
    {
        while(keepRunning)
        {
            IDebuggerRequest request = protocol.getRequest();
            // With no handler set, each request read here is dropped and no reply is sent.
            if(requestHandler != null)
            {
                IDebuggerServerEvent response = requestHandler.handleRequest(request);
                protocol.sendResponse(response);
            }
        }
    }

    public void sendEvent(IDebuggerServerEvent response)
    {
        protocol.sendResponse(response);
    }

    public boolean isRunning()
    {
        return keepRunning;
    }

    public void setRequestHandler(IDebuggerRequestHandler requestHandler)
    {
        this.requestHandler = requestHandler;
    }

    public void stop()
    {
        keepRunning = false;
    }
}
