/*
 * Reacts to runtime notifications for a connected debugger client. When a message arrives at a
 * processor, it pauses there if the breakpoint handler reports a hit or if the message is being
 * stepped. A processor failing with an exception pauses it when exception breaking is on. Per
 * correlation id, it counts the open source flow and pipelines. When all have ended, it drops that
 * count and, if the message is being debugged and stepped, stops debugging and tells the client
 * execution resumed. Locations whose first part is a chain are never paused on.
 */
package com.garletia.mule.debugger.handler.impl;

import com.garletia.mule.debugger.client.IDebuggerClientConnectionHandler;
import com.garletia.mule.debugger.handler.IMuleNotificationHandler;
import com.garletia.mule.debugger.response.ResumeResponse;
import com.garletia.mule.debugger.server.CorrelationIdProvider;
import com.garletia.mule.debugger.server.IDebuggerManager;
import com.garletia.mule.debugger.server.impl.MuleDebuggingContext;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.LocationPart;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default impl of {@link IMuleNotificationHandler} interface.
 *
 */
public class MuleNotificationHandlerImpl implements IMuleNotificationHandler {


  private static final Logger logger = LoggerFactory.getLogger(MuleNotificationHandlerImpl.class);

  private final IDebuggerClientConnectionHandler clientConnectionHandler;
  private final IDebuggerManager messageDebuggerManager;
  private final BreakpointHandler breakpointHandler;
  /**
   * A concurrent map, so the get and putIfAbsent calls on one key are atomic.
   */
  private final ConcurrentHashMap<String, MessageNotificationsStatus> notificationsStatusMap;

  public MuleNotificationHandlerImpl(BreakpointHandler breakpointHandler,
                                     IDebuggerManager messageDebuggerManager,
                                     IDebuggerClientConnectionHandler clientConnectionHandler) {
    this.breakpointHandler = breakpointHandler;
    this.messageDebuggerManager = messageDebuggerManager;
    this.clientConnectionHandler = clientConnectionHandler;
    this.notificationsStatusMap = new ConcurrentHashMap<>();
  }

  @Override
  public void onApplicationDown(String applicationName) {
    // Only the event currently being debugged is checked, and all sessions stop only if it belongs
    // to the application going down. Nothing happens when no event is being debugged.
    MuleDebuggingContext currentEvent = messageDebuggerManager.getMuleExecutionManager().getDebuggingEvent();
    if (currentEvent != null) {
      if (currentEvent.getAppName().equals(applicationName)) {
        messageDebuggerManager.stopAllDebuggingSessions();
      }
    }
  }

  @Override
  public void onMuleMessageArrived(MuleDebuggingContext muleDebuggingContext) {
    // While no client is connected, arrivals are ignored entirely, including the stepping flags.
    if (clientConnectionHandler.isClientConnected()) {
      if (!isASmartConnector(muleDebuggingContext.getComponentLocation())) {
        if (breakpointHandler.isBreakpointOn(muleDebuggingContext.getExpressionManager(),
                                             muleDebuggingContext.getInterceptionEvent(),
                                             muleDebuggingContext.getComponentLocation(),
                                             muleDebuggingContext.getAppName(),
                                             muleDebuggingContext
                                                 .getTransformationService())) {
          messageDebuggerManager.isStepping(muleDebuggingContext.getIdProvider());
          messageDebuggerManager.startDebugging(muleDebuggingContext.getInterceptionEvent());
          messageDebuggerManager.getMuleExecutionManager().stopExecution(muleDebuggingContext);
        } else if (Boolean.TRUE.equals(messageDebuggerManager.isStepping(muleDebuggingContext.getIdProvider()))) {
          // Without a breakpoint hit, a message reported as stepping pauses at each processor it
          // reaches. Boolean.TRUE.equals treats a null answer as not stepping.
          messageDebuggerManager.startDebugging(muleDebuggingContext.getInterceptionEvent());
          messageDebuggerManager.getMuleExecutionManager().stopExecution(muleDebuggingContext);
        } else {
          // Otherwise stepping is turned off for this event.
          messageDebuggerManager.setStepping(muleDebuggingContext.getInterceptionEvent(), false);
        }
      }
    }
  }

  /**
   * Returns true when the first location part carries an identifier of type CHAIN. An empty part
   * list, or a first part without an identifier, gives false.
   */
  private boolean isASmartConnector(ComponentLocation componentLocation) {
    List<LocationPart> parts = componentLocation.getParts();
    if (!parts.isEmpty()) {
      return parts.get(0).getPartIdentifier()
          .map(TypedComponentIdentifier::getType)
          .map(TypedComponentIdentifier.ComponentType.CHAIN::equals)
          .orElse(false);
    } else {
      return false;
    }
  }

  /**
   * Leaving a processor normally needs no action.
   */
  @Override
  public void onMuleMessageLeft(MuleDebuggingContext debuggingContext) {}

  @Override
  public void onMuleMessageLeftWithException(MuleDebuggingContext debuggingContext, Throwable exception) {
    if (clientConnectionHandler.isClientConnected()) {
      // A failing processor pauses only when the client enabled exception breaking, and the
      // exception is passed on with the context.
      if (breakpointHandler.isExceptionBreakpoint()) {
        if (!isASmartConnector(debuggingContext.getComponentLocation())) {
          messageDebuggerManager.isStepping(debuggingContext.getIdProvider());
          messageDebuggerManager.startDebugging(debuggingContext.getInterceptionEvent());
          messageDebuggerManager.getMuleExecutionManager().stopExecution(debuggingContext, exception);
        }
      }
    }
  }


  @Override
  public void onPipelineStartReached(CorrelationIdProvider muleEvent) {
    // Each pipeline start adds one to the pipeline counter. No finish check is needed, since a
    // start cannot complete the message.
    getMessageNotificationsStatus(muleEvent).flowStarted();
  }

  @Override
  public void onPipelineCompleteReached(CorrelationIdProvider muleEvent) {
    MessageNotificationsStatus messageNotificationsStatus = getMessageNotificationsStatus(muleEvent);
    messageNotificationsStatus.flowEnded();
    // Every end is followed by a finish check, so the last closing notification ends tracking.
    checkFinished(muleEvent, messageNotificationsStatus);
  }

  @Override
  public void onFlowStarted(CorrelationIdProvider correlationIdProvider) {
    MessageNotificationsStatus messageNotificationsStatus = getMessageNotificationsStatus(correlationIdProvider);
    // The check here does not finish, because the source counter has just become 1.
    messageNotificationsStatus.sourceFlowStarted();
    checkFinished(correlationIdProvider, messageNotificationsStatus);
  }

  @Override
  public void onFlowEnded(CorrelationIdProvider correlationIdProvider) {
    MessageNotificationsStatus messageNotificationsStatus = getMessageNotificationsStatus(correlationIdProvider);
    messageNotificationsStatus.sourceFlowEnded();
    // Example sequence: flow starts (source 1), pipeline starts (pipeline 1), pipeline completes
    // (pipeline 0, source 1, not finished), flow ends (source 0, pipeline 0, finished, so
    // stopDebugging runs).
    checkFinished(correlationIdProvider, messageNotificationsStatus);
  }

  /**
   * An end with an exception leaves the counters unchanged.
   */
  @Override
  public void onFlowEndedWithException(CorrelationIdProvider correlationIdProvider,
                                       Throwable thrown) {}

  private MessageNotificationsStatus getMessageNotificationsStatus(CorrelationIdProvider muleEvent) {
    String correlationId = muleEvent.getId();
    MessageNotificationsStatus result = notificationsStatusMap.get(correlationId);
    if (result == null) {
      MessageNotificationsStatus newValue = new MessageNotificationsStatus();
      // If two callers create an entry at the same time, putIfAbsent lets the loser adopt the
      // winner's object, so both update the same counters.
      result = notificationsStatusMap.putIfAbsent(correlationId, newValue);
      if (result == null) {
        result = newValue;
      }
    }
    return result;
  }

  private void checkFinished(CorrelationIdProvider muleEvent, MessageNotificationsStatus messageNotificationsStatus) {
    String correlationId = muleEvent.getId();
    // The check and the stop run under the status object's lock, so two callers holding the same
    // status cannot run them at the same time.
    synchronized (messageNotificationsStatus) {
      if (messageNotificationsStatus.isFinish()) {
        stopDebugging(muleEvent, correlationId);
      }
    }
  }

  private void stopDebugging(CorrelationIdProvider muleEvent, String correlationId) {
    // The entry is removed before any client check, so a later notification with the same id
    // starts with fresh counters.
    notificationsStatusMap.remove(correlationId);
    if (!clientConnectionHandler.isClientConnected()) {
      logger.debug("Client is not connected");
    } else {
      if (!messageDebuggerManager.isDebuggingThisMessage(muleEvent)) {
        logger.debug("Not debugging this message: {}", correlationId);
      } else {
        // Only a null stepping answer skips the stop; true and false both stop debugging and
        // notify the client.
        if (messageDebuggerManager.isStepping(muleEvent) == null) {
          logger.debug("Not stepping");
        } else {
          messageDebuggerManager.stopDebugging();
          clientConnectionHandler.getClientCommunicationService().sendEvent(new ResumeResponse());
        }
      }
    }
  }
}
