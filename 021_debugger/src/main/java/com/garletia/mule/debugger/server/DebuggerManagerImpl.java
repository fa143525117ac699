/*
 * Keeps a stack of debugging sessions, each pairing an intercepted event with the execution
 * manager that controls it, so only one message is debugged at a time. startDebugging takes the
 * single semaphore permit unless the top event already has the same correlation id, then pushes.
 * stopDebugging pops, then either resumes the manager now on top or, once the stack is empty,
 * returns the permit. A read-write lock guards the push, the pop and the correlation check.
 */
package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.util.Pair;

import java.util.Stack;
import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.mule.runtime.api.interception.InterceptionEvent;

public class DebuggerManagerImpl implements DebuggerManager {

    /**
     * One permit: a thread debugging a different message blocks in startDebugging until the stack
     * empties and stopDebugging releases it.
     */
    private final Semaphore messageResume = new Semaphore(1);
    private final ReadWriteLock currentMessageLock = new ReentrantReadWriteLock();
    private final Lock readCurrentMessageLock = currentMessageLock.readLock();
    private final Lock writeCurrentMessageLock = currentMessageLock.writeLock();
    private Stack<Pair<InterceptionEvent, ? extends ExecutionManager>> debuggingContext;
    private MuleExecutionManager muleExecutionManager;

    public DebuggerManagerImpl(DebuggerClientConnectionHandler clientConnectionHandler) {
        debuggingContext = new Stack<>();
        muleExecutionManager = new MuleExecutionManager(this, clientConnectionHandler);
        // Disconnecting the client runs stopAllDebuggingSessions, which pops the current session.
        clientConnectionHandler.addListener(new DebuggerClientConnectionListener() {
            @Override
            public void onClientConnected() {

            }

            @Override
            public void onClientDisconnected() {
                stopAllDebuggingSessions();
            }
        });
    }

    public void stopDebugging() {
        writeCurrentMessageLock.lock();
        try {
            debuggingContext.pop();
        } finally {
            writeCurrentMessageLock.unlock();
        }
        // With entries left, such as a nested session for the same message, the manager now on top
        // is resumed and the permit stays held; it is released only when the last entry is popped.
        if (!debuggingContext.isEmpty()) {
            Pair<InterceptionEvent, ? extends ExecutionManager> pop = debuggingContext.peek();
            pop.getRight().resume();
        } else {
            messageResume.release();
        }
    }

    @Override
    public void stopAllDebuggingSessions() {
        // Pops at most one entry per call; any deeper entry is then resumed through stopDebugging,
        // and an empty stack is a no-op.
        if (!debuggingContext.isEmpty()) {
            stopDebugging();
        }
    }

    public InterceptionEvent getDebuggingMessage() {
        return debuggingContext.isEmpty() ? null : debuggingContext.peek().getLeft();
    }

    @Override
    public boolean isDebuggingThisMessage(CorrelationIdProvider event) {
        try {
            readCurrentMessageLock.lock();
            return getDebuggingMessage() != null &&
                    getDebuggingMessage().getContext().getCorrelationId().equals(event.getCorrelationId());
        } finally {
            readCurrentMessageLock.unlock();
        }
    }

    public ExecutionManager getCurrentExecutionManager() {
        return debuggingContext.isEmpty() ? null : debuggingContext.peek().getRight();
    }

    public MuleExecutionManager getMuleExecutionManager() {
        return muleExecutionManager;
    }

    @Override
    public void startDebugging(InterceptionEvent notification) {
        startDebugging(notification, muleExecutionManager);
    }

    @Override
    public void startDebugging(InterceptionEvent notification, ExecutionManager executionManager) {
        try {
            // A nested start for the message already on top skips the permit, because the first
            // start for that message already holds it.
            if (!isDebuggingThisMessage(() -> notification.getCorrelationId())) {
                messageResume.acquire();
            }
            writeCurrentMessageLock.lock();
            try {
                debuggingContext.push(new Pair<>(notification, executionManager));
            } finally {
                writeCurrentMessageLock.unlock();
            }
        } catch (InterruptedException e) {
            // The permit was not acquired, so the current session is left untouched.
            Thread.currentThread().interrupt();
        }
    }


    public void setLocatorProvider(ComponentLocatorProvider locatorProvider) {
        muleExecutionManager.setLocatorProvider(locatorProvider);
    }
}
