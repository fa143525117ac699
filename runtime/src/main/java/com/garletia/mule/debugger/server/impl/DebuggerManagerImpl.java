/*
 * Limits debugging to one message at a time and gates each message's steps through a single-slot
 * queue per message. startDebugging claims the shared debuggingMessage slot, or waits on its
 * monitor until stopDebugging clears it and notifies waiters. isStepping blocks a repeat call for
 * the same root id until setStepping frees that message's slot, then reports whether stepping
 * targets that id. A client disconnect ends the current session.
 */
package com.garletia.mule.debugger.server.impl;

import com.garletia.mule.debugger.client.IDebuggerClientConnectionHandler;
import com.garletia.mule.debugger.client.IDebuggerClientConnectionListener;
import com.garletia.mule.debugger.mule.deployment.ComponentLocatorProvider;
import com.garletia.mule.debugger.server.IDebuggerManager;
import com.garletia.mule.debugger.server.IExecutionManager;
import com.garletia.mule.debugger.server.IdProvider;
import com.garletia.mule.debugger.util.Pair;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.mule.runtime.api.interception.InterceptionEvent;

public class DebuggerManagerImpl implements IDebuggerManager {

    /**
     * Stored in stepping when setStepping gets null, so isStepping answers false unless an id
     * equals this marker.
     */
    private final static String WAITING = "WAITING";
    private final MuleExecutionManager muleExecutionManager;

    /**
     * Holds the root id being stepped, WAITING, or null, and is read and written only under
     * singleProcessor.
     */
    private String stepping;
    /**
     * Holds the debugged message with its execution manager, or null when free; the object is also
     * the monitor that startDebugging waits on and stopDebugging notifies.
     */
    private AtomicReference<Pair<InterceptionEvent, ? extends IExecutionManager>> debuggingMessage = new AtomicReference<>();
    /**
     * Holds one fair capacity-1 queue per root id; a queued token means isStepping has passed
     * once, and the next call waits until setStepping polls it.
     */
    private Map<String, BlockingQueue<String>> debuggingMessageQueue = new ConcurrentHashMap<>();

    /**
     * Fair, so threads waiting to read or set stepping acquire it in arrival order.
     */
    private ReentrantLock singleProcessor = new ReentrantLock(true);


    /**
     * The listener ends the current session on disconnect, which also wakes threads blocked in
     * startDebugging.
     */
    public DebuggerManagerImpl(IDebuggerClientConnectionHandler clientConnectionHandler) {
        muleExecutionManager = new MuleExecutionManager(this, clientConnectionHandler);
        clientConnectionHandler.addListener(new IDebuggerClientConnectionListener() {
            @Override
            public void onClientConnected() {
            }

            @Override
            public void onClientDisconnected() {
                stopAllDebuggingSessions();
            }
        });
    }

    /**
     * Drops the message's step queue and clears the slot; notifyAll lets each waiter retry its
     * compareAndSet, one wins and the rest wait again.
     */
    public void stopDebugging() {
        synchronized (debuggingMessage) {
            if (debuggingMessage.get() != null) {
                debuggingMessageQueue.remove(debuggingMessage.get().getLeft().getContext().getRootId());
                debuggingMessage.set(null);
                debuggingMessage.notifyAll();
            }
        }
    }

    /**
     * Only one session is held at a time, so ending all of them is the same as ending the current
     * one.
     */
    public void stopAllDebuggingSessions() {
        stopDebugging();
    }

    public InterceptionEvent getDebuggingMessage() {
        return debuggingMessage.get() == null ? null : debuggingMessage.get().getLeft();
    }

    /**
     * Matches on root id, so every event of one message counts as the same session; the monitor is
     * reentrant, so startDebugging can call this while holding it.
     */
    public boolean isDebuggingThisMessage(final IdProvider event) {
        synchronized (debuggingMessage) {
            if (debuggingMessage.get() == null) {
                return false;
            }
            return debuggingMessage.get().getLeft().getContext().getRootId().equals(event.getId());
        }
    }

    @Override
    public IExecutionManager getCurrentExecutionManager() {
        return debuggingMessage.get() == null ? null : debuggingMessage.get().getRight();
    }

    public MuleExecutionManager getMuleExecutionManager() {
        return muleExecutionManager;
    }

    public void startDebugging(InterceptionEvent notification) {
        startDebugging(notification, muleExecutionManager);
    }

    /**
     * Returns at once if this message already owns the slot; otherwise it claims a free slot or
     * waits and checks again. With A debugging, a thread for B waits until stopDebugging clears A,
     * then claims the slot for B.
     */
    public void startDebugging(InterceptionEvent notification, IExecutionManager executionManager) {
        synchronized (debuggingMessage) {
            //we want to continue debugging this message
            while (!isDebuggingThisMessage(notification.getContext()::getRootId)) {
                if (debuggingMessage.compareAndSet(null, new Pair<>(notification, executionManager))) {
                    return;
                }
                try {
                    // wait releases the monitor so stopDebugging can enter and notify.
                    debuggingMessage.wait();
                } catch (InterruptedException e) {
                    // The interrupt ends the current session, so the next loop pass can claim the
                    // freed slot for this message.
                    stopAllDebuggingSessions();
                }
            }
        }
    }

    public void setLocatorProvider(ComponentLocatorProvider locatorProvider) {
        muleExecutionManager.setLocatorProvider(locatorProvider);
    }

    /**
     * Null only sets WAITING and polls nothing, so a caller blocked in isStepping stays blocked;
     * true or false sets the target and polls one token, releasing the next isStepping call for
     * this root id.
     */
    public void setStepping(InterceptionEvent interceptionEvent, Boolean stepping) {
        singleProcessor.lock();
        try {
            if (stepping == null) {
                this.stepping = WAITING;
            } else {
                if (Boolean.TRUE.equals(stepping)) {
                    this.stepping = interceptionEvent.getContext().getRootId();
                } else {
                    this.stepping = null;
                }
                debuggingMessageQueue.computeIfAbsent(interceptionEvent.getContext().getRootId(), k -> new ArrayBlockingQueue<>(1, true)).poll();
            }
        } finally {
            singleProcessor.unlock();
        }
    }

    /**
     * The first call for a root id fills the empty slot and passes; each later call blocks in put
     * until setStepping polls. For example, isStepping(A) passes, a second isStepping(A) waits,
     * setStepping(A, true) polls, and the second call returns true.
     */
    public Boolean isStepping(final IdProvider event) {
        try {
            // setStepping polls without taking this monitor, so it can free the slot while a put
            // waits here.
            synchronized (debuggingMessageQueue) {
                debuggingMessageQueue.computeIfAbsent(event.getId(), k -> new ArrayBlockingQueue<>(1, true)).put(event.getId());
            }
        } catch (InterruptedException e) {
            // An interrupt during the wait ends the session and reports not stepping.
            stopAllDebuggingSessions();
            return false;
        }
        singleProcessor.lock();
        try {
            return stepping != null && stepping.equals(event.getId());
        } finally {
            singleProcessor.unlock();
        }
    }
}
