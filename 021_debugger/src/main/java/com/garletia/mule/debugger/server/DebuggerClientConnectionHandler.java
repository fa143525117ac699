/*
 * Declares how a debugger client's communication service is connected, disconnected, queried and
 * watched by listeners.
 */
package com.garletia.mule.debugger.server;

public interface DebuggerClientConnectionHandler
{
    boolean isClientConnected();

    void connectClient(ClientCommunicationService communicationService);

    void disconnectClient();

    void addListener(DebuggerClientConnectionListener listener);

    ClientCommunicationService getClientCommunicationService();
}
