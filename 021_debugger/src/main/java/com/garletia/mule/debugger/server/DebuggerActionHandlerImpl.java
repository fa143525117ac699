/*
 * Keeps one Mule message at a time under debugging and pauses the threads that process it until a
 * connected client steps, runs to a processor or resumes. doBreakPoint takes the single semaphore
 * permit and records the context. doProcessMessage and doProcessExceptionMessage then send an
 * event for any message with the same root id and wait on a monitor. doStepOver wakes that wait,
 * and doResume clears the context, releases the permit and tells the client. A client disconnect
 * clears the running flag and resumes, which lets paused threads go.
 */
package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.MuleDebuggingContext;
import com.garletia.mule.debugger.response.ResumeEvent;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.mule.api.MuleMessage;

public class DebuggerActionHandlerImpl implements DebuggerActionHandler, DebuggerClientConnectionListener
 {

     /**
      * A paused processing thread waits on this monitor, and doStepOver notifies one waiter.
      */
     private final Object messageProcessed = new Object();
     /**
      * Holds one permit, so only one message can be under debugging; doBreakPoint takes it and
      * doResume gives it back.
      */
     private final Semaphore messageResume = new Semaphore(1);
     private DebuggerEventFactory eventFactory;
     /**
      * Serialises the debugged message's processing threads so that only one pauses at a time.
      */
     private final Lock singleMessage = new ReentrantLock();
     /**
      * The write side guards the clearing of the context in doResume against concurrent root-id
      * checks in isDebuggingThisMessage.
      */
     private final ReadWriteLock currentMessageLock = new ReentrantReadWriteLock();
     private final Lock readCurrentMessageLock = currentMessageLock.readLock();
     private final Lock writeCurrentMessageLock = currentMessageLock.writeLock();
     /**
      * Target set by doRunToProcessor; while it is non-null, processors that do not match it pass
      * without pausing.
      */
     private ProcessorPath runToProcessor;
     private DebuggerClientConnectionHandler clientConnectionHandler;
     private AtomicReference<MuleDebuggingContext> currentEvent;
     /**
      * Set on client connect and cleared on disconnect; isApplicationRunning reads it.
      */
     private volatile boolean running;
     private MuleContextProvider contextProvider;

    public DebuggerActionHandlerImpl(DebuggerClientConnectionHandler clientConnectionHandler, DebuggerEventFactory eventFactory)
    {
        this.clientConnectionHandler = clientConnectionHandler;
        this.eventFactory = eventFactory;
        // Registering as a listener lets connect and disconnect switch the running flag.
        clientConnectionHandler.addListener(this);
        currentEvent = new AtomicReference<MuleDebuggingContext>();
    }

     public void setContextProvider(MuleContextProvider contextProvider)
     {
         this.contextProvider = contextProvider;
     }

     public void doResume()
    {
        // Does nothing when no message is under debugging.
        if(getCurrentContext() != null)
            doResume(getCurrentContext().getMessage());
    }

    /**
     * Acts only when the given message shares the current root id, so another message cannot
     * release the permit. Clearing, waking, releasing and the ResumeEvent all happen under the
     * write lock.
     */
    public void doResume(MuleMessage muleMessage)
    {
        try
        {
            writeCurrentMessageLock.lock();
            if (isDebuggingThisMessage(muleMessage))
            {
                setCurrentEvent(null);
                setRunToProcessor(null);
                // Wakes a thread paused on this message; because the context is now null, its
                // later processors pass straight through.
                doStepOver();
                messageResume.release();
                clientConnectionHandler.getClientCommunicationService().sendEvent(new ResumeEvent());
            }
        }
        finally
        {
            writeCurrentMessageLock.unlock();
        }

    }

    /**
     * The context stays set, so the next processor of the same message pauses again. If no thread
     * is waiting, the notify has no effect.
     */
    public void doStepOver()
    {
        synchronized (messageProcessed)
        {
            messageProcessed.notify();
        }
    }

    /**
     * Sets the target processor and tries to match the given processor with the current context processor
     * and if it matches, sends the event,otherwise, only do resume.
     *
     * @param cursor
     */
    public void doRunToProcessor(ProcessorPath cursor)
    {
        // The target is stored before the wake-up, so the woken thread's next processor is
        // compared against it.
        setRunToProcessor(cursor);
        doStepOver();
    }

    public void doProcessMessage(MuleDebuggingContext event)
    {
        boolean debuggingThisMessage = isDebuggingThisMessage(event.getMessage());
        if (debuggingThisMessage)
        {
            // If the client is gone or the app has no Mule context, the message is released
            // instead of paused.
            if (!isApplicationRunning(event.getAppName()))
            {
                doResume(event.getMessage());
                return;
            }


            try
            {
                singleMessage.lock();
                // Checked again after taking the lock, because a resume that happened while this
                // thread waited for the lock may have ended debugging of this message.
                if (isDebuggingThisMessage(event.getMessage()))
                {

                    if (getRunToProcessor() != null)
                    {
                        // Each processor reached is resolved to its path and compared with the
                        // run-to target. On no match the method returns without pausing; on a
                        // match the target is cleared so later processors step normally.
                        String processorPath = event.getProcessorPathResolver().getProcessorPath(event.getMessageProcessor());
                        boolean matches = new ProcessorPath(processorPath).matches(getRunToProcessor());
                        if (!matches)
                        {
                            return;
                        }
                        setRunToProcessor(null);

                    }


                    // Blocks until a step, run-to or resume notifies; an interrupt resumes the
                    // whole message. The context is set and the event sent under the monitor, so
                    // the client's answer clears the context after it is set and its notify waits
                    // until this thread waits.
                    try
                    {
                        synchronized (messageProcessed)
                        {
                            setCurrentEvent(event);
                            clientConnectionHandler.getClientCommunicationService().sendEvent(eventFactory.createMessageArrivedEvent(event));
                            messageProcessed.wait();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // An interrupt resumes the whole message instead of leaving the context
                        // set with no thread paused.
                        doResume();
                    }
                }
            }
            finally
            {
                singleMessage.unlock();
            }
        }
    }

    @Override
    public void doProcessExceptionMessage(MuleDebuggingContext event, Exception exception)
    {
        // Pauses like doProcessMessage but sends an exception event. It skips the second root-id
        // check and run-to matching.
        boolean debuggingThisMessage = isDebuggingThisMessage(event.getMessage());
        if (debuggingThisMessage)
        {
            if (!isApplicationRunning(event.getAppName()))
            {
                doResume(event.getMessage());
                return;
            }

            try
            {
                singleMessage.lock();

                //TODO how to manage run to processor in exceptions?

                try
                {
                    synchronized (messageProcessed)
                    {
                        setCurrentEvent(event);
                        clientConnectionHandler.getClientCommunicationService().sendEvent(eventFactory.createExceptionThrownEvent(event, exception));
                        messageProcessed.wait();
                    }
                }
                catch (InterruptedException e)
                {
                    doResume();
                }

            }
            finally
            {
                singleMessage.unlock();
            }
        }
    }

    /**
     * Any message with the same root id counts as the debugged one; returns false when nothing is
     * under debugging.
     */
    public boolean isDebuggingThisMessage(MuleMessage newMuleMessage)
    {
        try
        {
            readCurrentMessageLock.lock();
            return getCurrentContext() != null && getCurrentContext().getMessage().getMessageRootId().equals(newMuleMessage.getMessageRootId());
        }
        finally
        {
            readCurrentMessageLock.unlock();
        }
    }

    /**
     * Blocks until no other message holds the permit, then makes this message the debugged one. If
     * the app stopped during the wait, the context is cleared and the permit returned at once.
     */
    public void doBreakPoint(MuleDebuggingContext newMuleMessage)
    {
        if (!isDebuggingThisMessage(newMuleMessage.getMessage()))
        {
            try
            {
                messageResume.acquire();
                if (isApplicationRunning(newMuleMessage.getAppName()))
                {
                    setCurrentEvent(newMuleMessage);
                }
                else
                {
                    setCurrentEvent(null);
                    messageResume.release();
                }

            }
            catch (InterruptedException e)
            {
                // The permit was not acquired, so the message being debugged is left untouched.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void setCurrentEvent(MuleDebuggingContext newMuleMessage)
    {
        currentEvent.set(newMuleMessage);
    }

    public MuleDebuggingContext getCurrentContext()
    {
        return currentEvent.get();
    }

    @Override
    public void onClientConnected()
    {
        start();
    }

    private void start()
    {
        running = true;
    }

    @Override
    public void onClientDisconnected()
    {
        stop();
    }

    /**
     * The flag is cleared before resuming, so threads that reach doProcessMessage later resume
     * instead of pausing.
     */
    private void stop()
    {
        running = false;
        doResume();
    }

    /**
     * True only while a client is connected and the provider has a Mule context for the app;
     * contextProvider must be set first.
     */
    public boolean isApplicationRunning(String appName)
    {
        return running && contextProvider.getMuleContext(appName) != null;
    }

    private ProcessorPath getRunToProcessor()
    {
        return runToProcessor;
    }

    private void setRunToProcessor(ProcessorPath runToProcessor)
    {
        this.runToProcessor = runToProcessor;
    }

}
