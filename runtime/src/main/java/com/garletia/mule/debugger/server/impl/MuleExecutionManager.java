package com.garletia.mule.debugger.server.impl;

import com.garletia.mule.debugger.client.IDebuggerClientConnectionHandler;
import com.garletia.mule.debugger.client.impl.DebuggerEventFactory;
import com.garletia.mule.debugger.mule.deployment.ComponentLocatorProvider;
import com.garletia.mule.debugger.response.IDebuggerResponse;
import com.garletia.mule.debugger.response.MuleMessageArrivedResponse;
import com.garletia.mule.debugger.server.IDebuggerManager;
import com.garletia.mule.debugger.server.IEventSender;
import com.garletia.mule.debugger.server.IExecutionManager;
import com.garletia.mule.debugger.util.ComponentLocationMatcher;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

/**
 * Manages the execution of mule messages. When a debugging breakpoint is hit,
 * this component pauses the current execution thread until the debugger
 * client requests the executor thread to be resumed or stepped.
 */
public class MuleExecutionManager implements IExecutionManager, IEventSender
{

  /**
   * used to lock the current thread until we are ready to stop/resume the
   * current message being processed
   */
  private final Object messageProcessed = new Object();
  /**
   * Set under messageProcessed when the client steps or resumes, so an early notify is not lost.
   */
  private boolean proceed;
  /**
   * Fair lock: only one debugged message is paused at a time, and other message threads wait in
   * arrival order.
   */
  private final Lock singleMessage = new ReentrantLock(true);
  /**
   * Location set by runToLocation. It is cleared when a stop matches it, and on resume.
   */
  private String runToProcessor;
  private final IDebuggerClientConnectionHandler clientConnectionHandler;
  private final IDebuggerManager debuggerManager;
  /**
   * Context of the latest stop. It is not cleared when the thread resumes, so it is null only
   * before the first stop.
   */
  private MuleDebuggingContext muleDebuggingContext;
  /**
   * Null until setLocatorProvider is called.
   */
  private ComponentLocatorProvider locatorProvider;

  public MuleExecutionManager(IDebuggerManager debuggerManager,IDebuggerClientConnectionHandler clientConnectionHandler)
  {
    this.debuggerManager = debuggerManager;
    this.clientConnectionHandler = clientConnectionHandler;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void resume()
  {
    // The target is cleared and stepping turned off before the paused thread is woken, so it
    // continues with that state. If no thread is waiting, notify has no effect.
    if(getDebuggingEvent() != null){
      setRunToProcessor(null);
      debuggerManager.setStepping(getDebuggingEvent().getInterceptionEvent(),false);
      proceed();
    }
  }

  /**
   * Returns the latest stopped context even after its thread has resumed.
   */
  public MuleDebuggingContext getDebuggingEvent() {
    return muleDebuggingContext;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void nextStep() {
    // Before any stop there is no event to step, so this does nothing.
    if(getDebuggingEvent() != null){
      debuggerManager.setStepping(getDebuggingEvent().getInterceptionEvent(),true);
      proceed();
    }
  }

  /**
   * Lets the stopped thread run to its next stop. Only the thread holding singleMessage waits, so
   * one notify releases it; if it has not started waiting yet, proceed tells it not to.
   */
  private void proceed() {
    synchronized (messageProcessed) {
      proceed = true;
      messageProcessed.notify();
    }
  }

  /**
   * Sends the client the event of this stop, then waits until the client steps or resumes. A step
   * or resume left over from an earlier stop is dropped before the event goes out; one sent after
   * it is not lost, even when it comes before the wait starts.
   */
  private void pause(Supplier<MuleMessageArrivedResponse> event) {
    synchronized (messageProcessed) {
      proceed = false;
    }
    // The event is built only after proceed is reset, so a client that answers it at once is not
    // dropped.
    sendEvent(event.get());
    try {
      synchronized (messageProcessed) {
        while (!proceed) {
          messageProcessed.wait();
        }
      }
    } catch (InterruptedException e) { // if the wait is interrupted we
      // should disconnect
      debuggerManager.stopAllDebuggingSessions();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void runToLocation(String location)
  {
    // Later processors that do not match this location keep stepping without pausing, until one
    // matches.
    setRunToProcessor(location);
    nextStep();
  }

  /**
   * Stop the execution
   *
   * @param debuggingContext - Needed information of the current event
   * @param exception - Exception throw in this catch scope
   */
  public void stopExecution(MuleDebuggingContext debuggingContext, Throwable exception)
  {
    // Unlike the other overload, this pauses without checking the application or a run-to target.
    if(debuggerManager.isDebuggingThisMessage(debuggingContext.getIdProvider())) {
      try {
        // Threads of other debugged messages queue here while one message is paused.
        singleMessage.lock();

        muleDebuggingContext = debuggingContext;

        // Stepping is left as null while paused, as in the other overload.
        debuggerManager.setStepping(debuggingContext.getInterceptionEvent(), null);

        // Notify waiting debugger client of exception being thrown and events required, then
        // wait for user to resume
        pause(() -> DebuggerEventFactory.createExceptionThrownEvent(muleDebuggingContext, exception));
      } finally {
        singleMessage.unlock();
      }
    }
  }

  /**
   * Stop the execution
   * @param debuggingContext - Needed information of the current event
   */
  public void stopExecution(MuleDebuggingContext debuggingContext) {
    if(debuggerManager.isDebuggingThisMessage(debuggingContext.getIdProvider()))
    {
      // isApplicationRunning requires setLocatorProvider to have been called first.
      if(!isApplicationRunning(debuggingContext.getAppName()))
      {
        // The application no longer has a locator, so every session ends and this message runs on
        // without pausing.
        debuggerManager.stopAllDebuggingSessions();
        return;
      }
      try {
        singleMessage.lock();
        // Checked again after taking the lock, because the session may have ended while this
        // thread was queued.
        if(debuggerManager.isDebuggingThisMessage(debuggingContext.getIdProvider()))
        {
          if(getRunToProcessor() != null)
          {
            // Only a stop whose location matches the target pauses during a run to location.
            boolean matches = ComponentLocationMatcher.matches(debuggingContext.getComponentLocation(), getRunToProcessor());
            if(!matches)
            {
              // Stepping stays on so the next processor calls here again.
              debuggerManager.setStepping(debuggingContext.getInterceptionEvent(), true);
              return;
            }
            else
            {
              // Target reached. It is cleared so later stops pause normally.
              setRunToProcessor(null);
            }
          }

          muleDebuggingContext = debuggingContext;

          // While paused, stepping is set to null. resume and nextStep later set it to false or
          // true.
          debuggerManager.setStepping(debuggingContext.getInterceptionEvent(), null);

          // Notify waiting debugger client that a message arrived, then wait for user to resume
          pause(() -> DebuggerEventFactory.createMessageArrivedEvent(debuggingContext));
        }
      } finally {
        singleMessage.unlock();
      }
    }
  }


  /**
   * Sends an event to the connected debugger client.
   *
   * @param messageArrivedEvent - the message event
   */
  @Override
  public void sendEvent(MuleMessageArrivedResponse messageArrivedEvent)
  {
    // The event must also be an IDebuggerResponse, or the cast throws ClassCastException.
    clientConnectionHandler.getClientCommunicationService().sendEvent((IDebuggerResponse) messageArrivedEvent);
  }

  private boolean isApplicationRunning(String appName) {
    // An application counts as running while the provider still returns a locator for its name.
    return this.locatorProvider.getLocator(appName) != null;
  }

  public void setLocatorProvider(ComponentLocatorProvider provider)
  {
    this.locatorProvider = provider;
  }

  private String getRunToProcessor()
  {
    return runToProcessor;
  }

  private void setRunToProcessor(String runToProcessor)
  {
    this.runToProcessor = runToProcessor;
  }

}
