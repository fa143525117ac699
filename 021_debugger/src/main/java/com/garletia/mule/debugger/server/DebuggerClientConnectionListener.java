/*
 * Callbacks for when a debugger client connects or disconnects.
 */
package com.garletia.mule.debugger.server;

public interface DebuggerClientConnectionListener
{
    void onClientConnected();

    void onClientDisconnected();
}
