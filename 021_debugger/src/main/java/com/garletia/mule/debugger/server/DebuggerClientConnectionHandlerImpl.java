/*
 * Tracks the single debugger client connection and fans connect and disconnect out to registered
 * listeners. connectClient stores the communication service, notifies each listener, sends a
 * connection-established event from the factory and then starts the service; disconnectClient
 * notifies listeners, stops the service and drops it. A non-null service is what counts as
 * connected.
 */
package com.garletia.mule.debugger.server;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DebuggerClientConnectionHandlerImpl implements DebuggerClientConnectionHandler {

    private final Lock singleClient = new ReentrantLock();

    private List<DebuggerClientConnectionListener> listeners;
    private DebuggerEventFactory debuggerFactory;

    private ClientCommunicationService communicationService;

    public DebuggerClientConnectionHandlerImpl(DebuggerEventFactory debuggerFactory) {
        this.debuggerFactory = debuggerFactory;
        this.listeners = new ArrayList<>();
    }

    @Override
    public void addListener(DebuggerClientConnectionListener listener) {
        listeners.add(listener);
    }

    @Override
    public ClientCommunicationService getClientCommunicationService(){
        return communicationService;
    }

    @Override
    public void connectClient(ClientCommunicationService communicationService) {
        // tryLock turns away, without waiting or any error, a connect that overlaps one still
        // being set up; the lock is released afterwards, so a later connect replaces the stored
        // service.
        if (this.singleClient.tryLock()) {
            try {
                this.communicationService = communicationService;
                for (DebuggerClientConnectionListener listener : this.listeners) {
                    listener.onClientConnected();
                }
                this.communicationService.sendEvent(this.debuggerFactory.createConnectionEstablishedEvent());
                this.communicationService.start();
            } finally {
                this.singleClient.unlock();
            }
        }
    }

    @Override
    public boolean isClientConnected() {
        return this.communicationService != null;
    }

    @Override
    public void disconnectClient() {
        if(!this.isClientConnected())
            return;

        // Listeners are told before the service is stopped and cleared, while
        // getClientCommunicationService still returns it.
        for(DebuggerClientConnectionListener listener : this.listeners){
            listener.onClientDisconnected();
        }

        this.communicationService.stop();
        this.communicationService = null;

    }
}
