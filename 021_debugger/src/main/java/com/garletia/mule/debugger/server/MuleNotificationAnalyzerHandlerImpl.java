/*
 * Forwards message-arrived, message-left and exception notifications to the connected client as
 * events, without ever pausing execution; the factory selects it when analyzer mode is enabled.
 * Each forward is skipped while no client is connected, so notifications from that time are
 * dropped rather than queued. Pipeline, error-handling and application-down notifications are
 * ignored. On each client connection it installs a fresh request handler on the client's
 * communication service.
 */
package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.MuleDebuggingContext;

/**
 * Implementation of {@link MuleNotificationHandler} for analyzer launch mode
 */
public class MuleNotificationAnalyzerHandlerImpl implements MuleNotificationHandler, DebuggerClientConnectionListener {

  private DebuggerClientConnectionHandler clientConnectionHandler;
  private DebuggerEventFactory eventFactory;

  public MuleNotificationAnalyzerHandlerImpl(DebuggerClientConnectionHandler clientConnectionHandler,
                                             DebuggerEventFactory eventFactory) {
    this.clientConnectionHandler = clientConnectionHandler;
    this.eventFactory = eventFactory;
  }

  @Override
  public void onMuleMessageArrived(MuleDebuggingContext debuggingContext) {
    // The connection check comes first, so no event is built when no client is listening.
    if (clientConnectionHandler.isClientConnected()) {
      clientConnectionHandler.getClientCommunicationService()
          .sendEvent(eventFactory.createMessageArrivedEvent(debuggingContext));
    }
  }

  @Override
  public void onMuleMessageLeft(MuleDebuggingContext debuggingContext) {
    if (clientConnectionHandler.isClientConnected()) {
      clientConnectionHandler.getClientCommunicationService()
          .sendEvent(eventFactory.createMessageLeftEvent(debuggingContext));
    }
  }

  @Override
  public void onPipelineStartReached(CorrelationIdProvider debuggingContext) {}

  @Override
  public void onPipelineCompleteReached(CorrelationIdProvider debuggingContext) {}

  @Override
  public void onPipelineCompleteWithExceptionReached(CorrelationIdProvider debuggingContext, Exception exception) {}

  @Override
  public void onErrorHandlingComplete(CorrelationIdProvider debuggingContext) {}

  @Override
  public void onErrorHandlingStarted(CorrelationIdProvider debuggingContext) {}

  @Override
  public void onExceptionThrown(MuleDebuggingContext debuggingContext, Throwable exception) {
    // An exception is reported with a message-arrived event, the same kind used for
    // onMuleMessageArrived, carrying the exception.
    if (clientConnectionHandler.isClientConnected()) {
      clientConnectionHandler.getClientCommunicationService()
          .sendEvent(eventFactory.createExceptionThrownEvent(debuggingContext, exception));
    }
  }

  @Override
  public void onApplicationDown(String applicationName) {}

  @Override
  public void onClientConnected() {
    // The request handler receives only the connection handler; its other three collaborators are
    // passed as null.
    MuleMessageDebuggerRequestHandler muleMessageRequestHandler =
        new MuleMessageDebuggerRequestHandler(null, clientConnectionHandler, null, null);
    clientConnectionHandler.getClientCommunicationService().setRequestHandler(muleMessageRequestHandler);
  }

  @Override
  public void onClientDisconnected() {

  }

}
