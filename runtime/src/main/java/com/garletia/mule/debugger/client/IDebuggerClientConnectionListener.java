package com.garletia.mule.debugger.client;

/**
 * Callbacks fired by the connection handler around a client session; they run on the caller's
 * thread, so slow work here delays connecting or disconnecting.
 */
public interface IDebuggerClientConnectionListener
{

    /**
     * This method will be called when a client is connected.
     */
    void onClientConnected();

    /**
     * This method will be called when a client is disconnected.
     */
    void onClientDisconnected();
}
