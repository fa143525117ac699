package com.garletia.mule.debugger.client;

import com.garletia.mule.debugger.commons.Breakpoint;
import com.garletia.mule.debugger.commons.SchedulerAction;
import com.garletia.mule.debugger.request.AddBreakpointRequest;
import com.garletia.mule.debugger.request.EnableExceptionBreakpointRequest;
import com.garletia.mule.debugger.request.ExecuteScriptRequest;
import com.garletia.mule.debugger.request.ExitDebuggerRequest;
import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.request.LoadInnerFieldsRequest;
import com.garletia.mule.debugger.request.NextStepRequest;
import com.garletia.mule.debugger.request.RemoveBreakpointRequest;
import com.garletia.mule.debugger.request.ResumeDebuggerRequest;
import com.garletia.mule.debugger.request.RunToProcessorDebuggerRequest;
import com.garletia.mule.debugger.request.SchedulerRequest;
import com.garletia.mule.debugger.request.UpdateFieldRequest;
import com.garletia.mule.debugger.response.FieldPath;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;
import com.garletia.mule.debugger.transport.IClientDebuggerProtocol;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is the client backend of the debugger.<br>
 * It provides all services related with the communication with the debugger server.<br>
 * Is responsible for handling all requests received from the client (user) and all responses received from the
 * server<br>
 *
 * @see ServerResponseService
 * @see IClientDebuggerProtocol
 *
 */
public class DebuggerClient {

  private DebuggerConnection connection;
  /**
   * Callbacks are keyed by the request object. A response finds its callback only if it carries
   * back a request equal to the one sent. Each entry is removed after its first delivery.
   */
  private Map<IDebuggerRequest, IDebuggerResponseCallback> handler;

  public DebuggerClient(DebuggerConnection connection) {
    this.connection = connection;
    handler = Collections.synchronizedMap(new HashMap<>());
  }

  /**
   * Connects and starts the thread that handles the server responses
   *
   * @param defaultHandler callback for responses without a registered callback
   * @throws IOException if the connection fails
   */
  public void start(IDebuggerResponseCallback defaultHandler) throws IOException {
    // Connect before starting the reader thread. Its loop runs only while the connection reports
    // connected, so without a connection the thread ends at once.
    connection.connect();

    // Only the default handler is wrapped by the message tracker. Responses routed to per-request
    // callbacks do not update the tracked message stack.
    Runnable runnable = new ServerResponseService(new MessageTrackerDecoratorCallback(defaultHandler));
    new Thread(runnable, "Debugger Client").start();
  }

  private void unRegisterRequest(IDebuggerRequest request) {
    handler.remove(request);
  }

  /**
   * Sends an Exit request to the server
   *
   */
  public void exit() {
    sendRequest(new ExitDebuggerRequest());
  }

  /**
   * Sends a Resume request to the server
   */
  public void resume() {
    sendRequest(new ResumeDebuggerRequest());
  }

  /**
   * Sends a Next Step request to the server
   */
  public void nextStep() {
    sendRequest(new NextStepRequest());
  }

  private IClientDebuggerProtocol getProtocol() {
    return connection.getProtocol();
  }

  /**
   * Sends a RunToProcessor request to the server
   *
   * @param messagePath MP name where the server must stop from resuming
   */
  public void runToProcessor(String messagePath) {
    sendRequest(new RunToProcessorDebuggerRequest(messagePath));
  }

  /**
   * Sends an UpdateField request to the server
   *
   * @param path where field is located
   * @param value to assign
   */
  public void updateField(FieldPath path, String value) {
    sendRequest(new UpdateFieldRequest(path, value));
  }

  /**
   * Sends an UpdateField request to the server
   *
   * @param path where field is located
   * @param value to assign
   * @param callback is the callback which is going to be notified
   */
  public void updateField(FieldPath path, String value, IDebuggerResponseCallback callback) {
    UpdateFieldRequest request = new UpdateFieldRequest(path, value);

    // A null callback means the response is handled by the default handler. Registering before
    // sending lets a quick reply find its callback.
    if (callback != null) {
      registerCallback(callback, request);
    }
    sendRequest(request);
  }

  /**
   * Sends an AddBreakpoint(s) request to the server
   *
   * @param breakpoints to be added
   */
  public void addBreakpoints(Breakpoint... breakpoints) {
    sendRequest(new AddBreakpointRequest(breakpoints));
  }

  /**
   * Sends an RemoveBreakpoint(s) request to the server
   *
   * @param breakpoints to be removed
   */
  public void removeBreakpoints(Breakpoint... breakpoints) {
    sendRequest(new RemoveBreakpointRequest(breakpoints));
  }

  /**
   * Sends an EnableExceptionBreakpoint request to the server. <br>
   * This kind of breakpoint is special because checks if an exception was triggered. If an exception was triggered, it
   * will interrupt the execution flow.
   *
   * @param enabled status for the breakpoint. Pass true to enable, false to disable.
   */
  public void enableExceptionBreakpoint(boolean enabled) {
    sendRequest(new EnableExceptionBreakpointRequest(enabled));
  }

  /**
   * Sends a LoadInnerFields request to the server with the callback to be handled by
   *
   * @param parentPath Path of the field which we want to load its inner fields
   * @param callback IDebuggerResponseCallback to handle the response when the server answers
   */
  public void loadInnerFields(FieldPath parentPath, IDebuggerResponseCallback callback) {
    LoadInnerFieldsRequest request = new LoadInnerFieldsRequest(parentPath);
    // The callback is registered before sending, so the reader thread can match the reply as soon
    // as it arrives.
    if (callback != null) {
      registerCallback(callback, request);
    }
    sendRequest(request);
  }

  /**
   * Sends an executeScript request to the server with the callback to be handled by
   *
   * @param script Script to execute
   * @param callback IDebuggerResponseCallback to handle the response when the server responds
   */
  public void executeScript(String script, IDebuggerResponseCallback callback) {
    IDebuggerRequest request = new ExecuteScriptRequest(script);
    if (callback != null) {
      registerCallback(callback, request);
    }
    sendRequest(request);
  }

  /**
   * The callback is optional. Without one, the scheduler reply goes to the default handler.
   */
  public void startScheduler(String appName, String flowName, boolean applyToAll, IDebuggerResponseCallback callback) {
    SchedulerRequest request = new SchedulerRequest(SchedulerAction.START, appName, flowName, applyToAll);

    if (callback != null) {
      registerCallback(callback, request);
    }

    sendRequest(request);
  }

  public void stopScheduler(String appName, String flowName, boolean applyToAll, IDebuggerResponseCallback callback) {

    SchedulerRequest request = new SchedulerRequest(SchedulerAction.STOP, appName, flowName, applyToAll);

    if (callback != null) {
      registerCallback(callback, request);
    }

    sendRequest(request);
  }

  /**
   * No callback can be given here, so the reply to a trigger always goes to the default handler.
   */
  public void triggerScheduler(String appName, String flowName, boolean applyToAll) {
    sendRequest(new SchedulerRequest(SchedulerAction.TRIGGER, appName, flowName, applyToAll));
  }

  /**
   * Sends a request to the server, using the current protocol of the connection
   *
   * @param request to send to the server
   */
  private void sendRequest(IDebuggerRequest request) {
    // With no protocol the request is dropped without error. A callback already registered for it
    // then stays in the map.
    if (getProtocol() != null) {
      getProtocol().sendRequest(request);
    }
  }

  protected void registerCallback(IDebuggerResponseCallback callback, IDebuggerRequest request) {
    handler.put(request, callback);
  }

  /**
   * Disconnects from the server.
   */
  public void disconnect() {
    connection.disconnect();
  }

  /**
   * Reads the responses from the protocol while connected and dispatches each one to the callback registered for its
   * request, or to the default handler otherwise
   *
   */
  private class ServerResponseService implements Runnable {

    private IClientDebuggerProtocol protocol;
    private final IDebuggerResponseCallback defaultHandler;

    public ServerResponseService(IDebuggerResponseCallback defaultHandler) {
      this.defaultHandler = defaultHandler;
    }

    @Override
    public void run() {
      // The protocol is read once, so a protocol set on the connection later is not seen by this
      // loop.
      protocol = getProtocol();
      while (connection.isConnected()) {
        IDebuggerServerEvent response = protocol.getResponse();
        IDebuggerRequest request = response.getRequest();
        // Responses with no request, or with a request that has no registered callback, go to the
        // default handler.
        if(request != null && handler.containsKey(request)) {
          response.callCallback(handler.get(request));
          // Removing the entry after delivery means a request's callback is called at most once.
          unRegisterRequest(request);
        } else {
          response.callCallback(defaultHandler);
        }
      }
    }
  }
}
