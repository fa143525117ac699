package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.MuleDebuggingContext;
import com.garletia.mule.debugger.response.MuleMessageArrivedEvent;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the pipeline thread of the debugged message at each processor until the client steps or
 * resumes.
 */
public class MuleExecutionManager implements ExecutionManager, EventSender {

    private DebuggerEventFactory eventFactory;
    /**
     * Monitor the stopped thread waits on; each notify lets it run to its next stop.
     */
    private final Object messageProcessed = new Object();
    /**
     * Set under messageProcessed when the client steps or resumes, so an early notify is not lost.
     */
    private boolean proceed;
    /**
     * Lets only one thread at a time sit stopped at a processor.
     */
    private final Lock singleMessage = new ReentrantLock();
    private ProcessorPath runToProcessor;
    private DebuggerClientConnectionHandler clientConnectionHandler;
    private DebuggerManager debuggerManager;
    private MuleDebuggingContext muleDebuggingContext;
    private ComponentLocatorProvider locatorProvider;

    public MuleExecutionManager(DebuggerManager debuggerManager, DebuggerClientConnectionHandler clientConnectionHandler) {
        this.debuggerManager = debuggerManager;
        this.eventFactory = new DebuggerEventFactory();
        this.clientConnectionHandler = clientConnectionHandler;
    }

    @Override
    public void stepIn() {

        nextStep();
    }

    @Override
    public void resume() {
        // Does nothing unless a message has been stopped at least once.
        if (getDebuggingEvent() != null) {
            // The session is popped before the waiting thread is woken, so it no longer counts as
            // debugged when it continues.
            debuggerManager.stopDebugging();
            setRunToProcessor(null);
            synchronized (messageProcessed) {
                // notify wakes at most one waiter; only the single thread holding singleMessage is
                // waiting.
                proceed = true;
                messageProcessed.notify();
            }
        }
    }

    public MuleDebuggingContext getDebuggingEvent() {
        return muleDebuggingContext;
    }

    @Override
    public void nextStep() {
        synchronized (messageProcessed) {
            proceed = true;
            messageProcessed.notify();
        }
    }

    @Override
    public void runToLocation(String location) {
        // The target is stored first, so the woken thread skips every processor whose path does
        // not match it.
        setRunToProcessor(new ProcessorPath(location));
        // Just a hack
        nextStep();
    }

    // NB: This blocks the pipeline to stop any other message entering
    public void stopExecution(MuleDebuggingContext debuggingContext, Throwable exception) {
        if (debuggerManager.isDebuggingThisMessage(debuggingContext.getIdProvider())) {
            try {
                singleMessage.lock();
                muleDebuggingContext = debuggingContext;
                // The client is sent the exception and the thread then waits just as it does at a
                // normal stop.
                synchronized (messageProcessed) {
                    proceed = false;
                }
                sendEvent(eventFactory.createExceptionThrownEvent(muleDebuggingContext, exception));
                // NB: message processed will release the lock in this thread
                try {
                    synchronized (messageProcessed) {
                        while (!proceed) {
                            messageProcessed.wait();
                        }
                        proceed = false;
                    }
                } catch (InterruptedException e) {
                    //TODO Might be best to try and clean things up a bit here!
                    debuggerManager.stopAllDebuggingSessions();
                }

            } finally {
                singleMessage.unlock();
            }
        }
    }

    // NB: This blocks the pipeline to stop any other message entering
    public void stopExecution(MuleDebuggingContext debuggingContext) {
        // TODO: Check if we could return using a drop/cancel message from the callback when app was undeployed
        if (debuggerManager.isDebuggingThisMessage(debuggingContext.getIdProvider())) {
            // When the app is gone its locator is null, so the session is closed instead of
            // waiting on a client for a dead app.
            if (!isApplicationRunning(debuggingContext.getAppName())) {
                debuggerManager.stopAllDebuggingSessions();
                return;
            }
            try {
                singleMessage.lock();
                // Check again now that the lock is held
                if (debuggerManager.isDebuggingThisMessage(debuggingContext.getIdProvider())) {
                    if (getRunToProcessor() != null) {
                        String processorPath = debuggingContext.getMessageProcessorPath();
                        boolean matches = new ProcessorPath(processorPath).matches(getRunToProcessor());
                        if (!matches) {
                            // Not yet at the run-to target: the thread continues without stopping
                            // and the target is kept.
                            return;
                        }
                        // The target is cleared once reached so later processors stop as usual.
                        setRunToProcessor(null);
                    }
                    muleDebuggingContext = debuggingContext;
                    synchronized (messageProcessed) {
                        proceed = false;
                    }
                    sendEvent(eventFactory.createMessageArrivedEvent(debuggingContext));
                    // NB: message processed will release the lock in this thread
                    try {
                        synchronized (messageProcessed) {
                            // A notify sent before this wait starts is recorded in proceed, so the
                            // thread does not wait for it.
                            while (!proceed) {
                                messageProcessed.wait();
                            }
                            proceed = false;
                        }
                    } catch (InterruptedException e) {
                        //TODO Might be best to try and clean things up a bit here!
                        debuggerManager.stopAllDebuggingSessions();
                    }
                }
            } finally {
                singleMessage.unlock();
            }
        }
    }

    @Override
    public void sendEvent(MuleMessageArrivedEvent messageArrivedEvent) {
        // Assumes a client is connected; the communication service is looked up on every send.
        clientConnectionHandler.getClientCommunicationService().sendEvent(messageArrivedEvent);
    }

    private boolean isApplicationRunning(String appName) {
        return locatorProvider.getLocator(appName) != null;
    }

    public void setLocatorProvider(ComponentLocatorProvider locatorProvider) {
        this.locatorProvider = locatorProvider;
    }

    private ProcessorPath getRunToProcessor() {
        return runToProcessor;
    }

    private void setRunToProcessor(ProcessorPath runToProcessor) {
        this.runToProcessor = runToProcessor;
    }

}
