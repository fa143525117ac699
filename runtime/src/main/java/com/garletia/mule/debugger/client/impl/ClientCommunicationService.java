package com.garletia.mule.debugger.client.impl;

import com.garletia.mule.debugger.client.IDebuggerRequestHandler;
import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.response.IDebuggerResponse;
import com.garletia.mule.debugger.transport.IServerDebuggerProtocol;

/**
 * This service is in charge of:
 * <ul>
 *     <li>Receiving the request from a client</li>
 *     <li>Pass the request to a handler in order to dispatch the request to the correct breakpoint handlers.</li>
 *     <li>Send a response to the client.</li>
 *     <li>Send an 'Event' wherever the client is.</li>
 * </ul>
 *
 */
public class ClientCommunicationService
{

    /**
     * Read without synchronization on every loop pass, so a handler set after start() only takes
     * effect once the next request has been read.
     */
    private IDebuggerRequestHandler requestHandler;
    /**
     * Volatile so that stop() called from another thread is seen by the loop in start().
     */
    private volatile boolean keepRunning = false;
    private final IServerDebuggerProtocol protocol;

    public ClientCommunicationService(IServerDebuggerProtocol protocol)
    {
        this.protocol = protocol;
    }

    /**
     * Start the communication with a client.
     */
    public void start()
    {
        keepRunning = true;
        // The flag is only checked between requests, so stop() takes effect after the current
        // request, or after the next blocking read returns.
        while (keepRunning)
        {
            IDebuggerRequest request = protocol.getRequest();
            // With no handler set, requests are read and dropped with no response, so a client
            // waiting for a reply would wait forever.
            if (requestHandler != null)
            {
                IDebuggerResponse response = requestHandler.handleRequest(request);
                protocol.sendResponse(response);
            }
        }
    }

    /**
     * Send a {@link IDebuggerResponse}.
     *
     * @param response the event.
     */
    public void sendEvent(IDebuggerResponse response)
    {
        // Events share the protocol with responses and may be sent from other threads while
        // start() is looping.
        protocol.sendResponse(response);
    }

    /**
     * To know if the service it's running.
     *
     * @return if is running or not.
     */
    public boolean isRunning()
    {
        return keepRunning;
    }

    /**
     * Set the handler for each operation.
     *
     * @param requestHandler the handler.
     */
    public void setRequestHandler(IDebuggerRequestHandler requestHandler)
    {
        this.requestHandler = requestHandler;
    }

    /**
     * Stops the service.
     */
    public void stop()
    {
        keepRunning = false;
    }
}
