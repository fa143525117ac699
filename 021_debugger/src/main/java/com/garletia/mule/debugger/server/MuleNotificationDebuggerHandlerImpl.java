/*
 * Pauses message execution at breakpoints for the connected debugger client and resumes it once
 * the paused message has fully finished. Arrival and exception notifications decide whether to
 * start a debugging session and stop execution, skipping locations whose first part is an
 * operation. Pipeline and error-handling notifications update a MessageNotificationsStatus kept
 * per correlation id in a concurrent map. When that status reports finished, the entry is dropped;
 * if the message is the one being debugged, execution resumes and a ResumeEvent is sent to the
 * client.
 */
package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.MuleDebuggingContext;
import com.garletia.mule.debugger.response.ResumeEvent;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.LocationPart;
import org.mule.runtime.api.interception.InterceptionEvent;

/**
 * Implementation of {@link MuleNotificationHandler} that stops the execution on breakpoints
 */
public class MuleNotificationDebuggerHandlerImpl implements MuleNotificationHandler {

  private DebuggerClientConnectionHandler clientConnectionHandler;
  private DebuggerManager messageDebuggerManager;
  private BreakpointHandler breakpointHandler;

  /**
   * Tracks flow and error-handling progress per correlation id; an entry is created on first
   * lookup and removed in checkFinished once finished.
   */
  private ConcurrentHashMap<String, MessageNotificationsStatus> notificationsStatusMap;

  public MuleNotificationDebuggerHandlerImpl(BreakpointHandler breakpointHandler, DebuggerManager messageDebuggerManager,
                                             DebuggerClientConnectionHandler clientConnectionHandler) {
    this.breakpointHandler = breakpointHandler;
    this.messageDebuggerManager = messageDebuggerManager;
    this.clientConnectionHandler = clientConnectionHandler;
    this.notificationsStatusMap = new ConcurrentHashMap<>();
  }

  @Override
  public void onApplicationDown(String applicationName) {
    // Sessions are stopped only when the event currently held by the execution manager belongs to
    // the application going down; with no held event nothing happens.
    MuleDebuggingContext currentEvent = messageDebuggerManager.getMuleExecutionManager().getDebuggingEvent();
    if (currentEvent != null && currentEvent.getAppName().equals(applicationName)) {
      messageDebuggerManager.stopAllDebuggingSessions();
    }
  }

  @Override
  public void onMuleMessageArrived(MuleDebuggingContext muleDebuggingContext) {
    if (!clientConnectionHandler.isClientConnected()) {
      return;
    }
    // A new session starts only when this message is not already being debugged and a breakpoint
    // matches this location. The second check then pauses both newly started sessions and messages
    // already being stepped through.
    if (!messageDebuggerManager.isDebuggingThisMessage(muleDebuggingContext.getIdProvider())
        && getBreakpointHandler().isBreakpointOn(muleDebuggingContext.getExpressionManager(),
                                                 muleDebuggingContext.getInterceptionEvent(),
                                                 muleDebuggingContext.getComponentLocation(), muleDebuggingContext.getAppName(),
                                                 muleDebuggingContext.getTransformationService())) {
      messageDebuggerManager.startDebugging(muleDebuggingContext.getInterceptionEvent());
    }
    if (messageDebuggerManager.isDebuggingThisMessage(muleDebuggingContext.getIdProvider())
        && !isASmartConnector(muleDebuggingContext.getComponentLocation())) {
      messageDebuggerManager.getMuleExecutionManager().stopExecution(muleDebuggingContext);
    }
  }


  /**
   * Returns true only when the first location part has an identifier whose type is OPERATION;
   * empty parts or a missing identifier give false.
   */
  private boolean isASmartConnector(ComponentLocation componentLocation) {
    List<LocationPart> parts = componentLocation.getParts();
    if (!parts.isEmpty()) {
      return parts.get(0).getPartIdentifier().map(TypedComponentIdentifier::getType)
          .map(TypedComponentIdentifier.ComponentType.OPERATION::equals).orElse(false);
    } else {
      return false;
    }
  }


  @Override
  public void onMuleMessageLeft(MuleDebuggingContext debuggingContext) {

  }


  @Override
  public void onExceptionThrown(MuleDebuggingContext debuggingContext, Throwable exception) {
    // Exceptions pause execution only while a client is connected and exception breakpoints are
    // enabled, and never at operation locations.
    if (!clientConnectionHandler.isClientConnected()
        || !getBreakpointHandler().isExceptionBreakpoint()) {
      return;
    }
    if (isASmartConnector(debuggingContext.getComponentLocation())) {
      return;
    }
    final InterceptionEvent interceptionEvent = debuggingContext.getInterceptionEvent();
    // Unlike onMuleMessageArrived, no breakpoint match is needed: any qualifying exception starts
    // a session if this message has none yet.
    if (!messageDebuggerManager.isDebuggingThisMessage(debuggingContext.getIdProvider())) {
      messageDebuggerManager.startDebugging(interceptionEvent);
    }
    messageDebuggerManager.getMuleExecutionManager().stopExecution(debuggingContext, exception);
  }

  @Override
  public void onPipelineStartReached(CorrelationIdProvider muleEvent) {
    getMessageNotificationsStatus(muleEvent).flowStarted();
  }

  @Override
  public void onPipelineCompleteReached(CorrelationIdProvider muleEvent) {
    MessageNotificationsStatus messageNotificationsStatus = getMessageNotificationsStatus(muleEvent);
    messageNotificationsStatus.flowEnded();
    checkFinished(muleEvent, messageNotificationsStatus);
  }

  @Override
  public void onPipelineCompleteWithExceptionReached(CorrelationIdProvider muleMessage, Exception exception) {
    MessageNotificationsStatus messageNotificationsStatus = getMessageNotificationsStatus(muleMessage);
    getMessageNotificationsStatus(muleMessage).flowEnded();
    checkFinished(muleMessage, messageNotificationsStatus);
  }

  @Override
  public void onErrorHandlingComplete(CorrelationIdProvider debuggingContext) {
    final MessageNotificationsStatus messageNotificationsStatus = getMessageNotificationsStatus(debuggingContext);
    messageNotificationsStatus.exceptionStrategyEnded();
    checkFinished(debuggingContext, messageNotificationsStatus);
  }


  @Override
  public void onErrorHandlingStarted(CorrelationIdProvider debuggingContext) {
    getMessageNotificationsStatus(debuggingContext).exceptionStrategyStarted();
  }

  /**
   * putIfAbsent settles races between threads. If two threads miss the same id at once, the thread
   * whose insert loses gets back the stored entry and uses it, so both update one status.
   */
  private MessageNotificationsStatus getMessageNotificationsStatus(CorrelationIdProvider muleEvent) {
    String correlationId = muleEvent.getCorrelationId();
    MessageNotificationsStatus result = notificationsStatusMap.get(correlationId);
    if (result == null) {
      MessageNotificationsStatus newValue = new MessageNotificationsStatus();
      result = notificationsStatusMap.putIfAbsent(correlationId, newValue);
      if (result == null) {
        result = newValue;
      }
    }
    return result;
  }

  private void checkFinished(CorrelationIdProvider muleEvent, MessageNotificationsStatus messageNotificationsStatus) {
    String correlationId = muleEvent.getCorrelationId();

    // Removing the entry first means a later notification with the same correlation id starts from
    // a fresh status.
    if (messageNotificationsStatus.isFinish()) {
      notificationsStatusMap.remove(correlationId);
      //Only the message being debugged resumes the execution and notifies the client.
      if (clientConnectionHandler.isClientConnected() && messageDebuggerManager.isDebuggingThisMessage(muleEvent)) {
        messageDebuggerManager.getCurrentExecutionManager().resume();
        clientConnectionHandler.getClientCommunicationService().sendEvent(new ResumeEvent());
      }
    }
  }


  public BreakpointHandler getBreakpointHandler() {
    return breakpointHandler;
  }

  public DebuggerManager getMessageDebuggerManager() {
    return messageDebuggerManager;
  }


}
