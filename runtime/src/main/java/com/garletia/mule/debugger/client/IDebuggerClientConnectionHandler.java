package com.garletia.mule.debugger.client;

import com.garletia.mule.debugger.client.impl.ClientCommunicationService;

/**
 * Contract for the single debugger client session; implementations decide how a second concurrent
 * connection attempt is treated and when the session counts as connected.
 */
public interface IDebuggerClientConnectionHandler
{

    /**
     * To know if a client is connected to the runtime.
     *
     * @return {@code true} if the client is connected or {@code false} if not
     */
    boolean isClientConnected();

    /**
     * Use to create a connection to a client.
     * Blocks until disconnect() is called, which might be an internal event
     * (i.e caused by an exception) or an external event (an Exit command
     * received from the remote debugger client).
     *
     * NOTE: run this in a {@link java.lang.Thread}.
     *
     * @param communicationService service that handles communication with client
     */
    void connectClient(ClientCommunicationService communicationService);

    /**
     * Use to disconnect from a client if it's connected.
     */
    void disconnectClient();

    /**
     * Adds a new client connection listener which will receive notifications when a client connects or disconnects.
     *
     * @param listener a client connection listener
     */
    void addListener(IDebuggerClientConnectionListener listener);

    /**
     * Gets the client communication service to use for interacting with next client
     *
     * @return the client communication service to use for interacting with next client
     */
    ClientCommunicationService getClientCommunicationService();
}
