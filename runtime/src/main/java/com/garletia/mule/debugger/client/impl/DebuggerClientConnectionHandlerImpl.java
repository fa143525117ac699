/*
 * Admits one debugger client at a time. connectClient takes a non-blocking lock, stores the
 * communication service, tells every listener, sends a connection-established event and then
 * blocks inside the service's request loop. The stored service doubles as the connected flag.
 * disconnectClient tells the listeners, stops the loop and clears the service, so the blocked
 * connectClient returns after the current request and releases the lock.
 */
package com.garletia.mule.debugger.client.impl;

import com.garletia.mule.debugger.client.IDebuggerClientConnectionHandler;
import com.garletia.mule.debugger.client.IDebuggerClientConnectionListener;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implementation class for {@link IDebuggerClientConnectionHandler} interface
 *
 */
public class DebuggerClientConnectionHandlerImpl implements IDebuggerClientConnectionHandler
{

    /**
     * Held for the whole life of a connection, so a second connectClient call fails tryLock and
     * returns at once.
     */
    private final Lock singleClient = new ReentrantLock();
    private final List<IDebuggerClientConnectionListener> listeners = new ArrayList<>();
    private ClientCommunicationService communicationService;

    @Override
    public void addListener(IDebuggerClientConnectionListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public ClientCommunicationService getClientCommunicationService()
    {
        return communicationService;
    }

    @Override
    public void connectClient(ClientCommunicationService communicationService)
    {
        //This is done in order to only allow one client
        if (!singleClient.tryLock())
        {
            // A refused caller returns without notifying listeners or replacing the stored
            // service.
            return;
        }
        try
        {
            this.communicationService = communicationService;
            for (IDebuggerClientConnectionListener listener : listeners)
            {
                listener.onClientConnected();
            }
            // Sent before start, so the client receives it before its first request is read.
            this.communicationService.sendEvent(DebuggerEventFactory.createConnectionEstablishedEvent());
            //Block until disconnect is called
            this.communicationService.start();
        }
        finally
        {
            // Released in finally, so an exception from a listener or from the loop still lets a
            // later client connect.
            singleClient.unlock();
        }
    }

    @Override
    public boolean isClientConnected()
    {
        // A null service is the only sign that no client is connected.
        return communicationService != null;
    }

    @Override
    public void disconnectClient()
    {
        if (!isClientConnected())
        {
            return;
        }
        for (IDebuggerClientConnectionListener listener : listeners)
        {
            listener.onClientDisconnected();
        }
        communicationService.stop();
        // Clearing it makes isClientConnected false, so a repeated disconnect does nothing.
        communicationService = null;
    }
}
