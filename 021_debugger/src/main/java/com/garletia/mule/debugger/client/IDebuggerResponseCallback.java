package com.garletia.mule.debugger.client;

import com.garletia.mule.debugger.commons.Breakpoint;
import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.response.MuleMessageInfo;
import com.garletia.mule.debugger.response.ObjectFieldDefinition;
import com.garletia.mule.debugger.response.OnExecutionStoppedEvent;
import com.garletia.mule.debugger.response.ScriptResultInfo;

import java.util.List;

/**
 * This callback should be implemented and passed as a parameter in case you need to handle the response coming back from
 * the server. <br>
 */
public interface IDebuggerResponseCallback {

  /**
   * Callback which handles the response of MuleMessageReceived event
   * @param muleMessageInfo MessageInformation received from the server
   */
  public void onMuleMessageArrived(MuleMessageInfo muleMessageInfo);

  /**
   * Callback which handles the response of MuleMessageLeft event
   * @param muleMessageInfo MessageInformation received from the server
   */
  public void onMuleMessageLeft(MuleMessageInfo muleMessageInfo);
  /**
   * The exception is delivered as a field definition together with the message it happened on.
   * DebuggerClient calls all these methods on its "Debugger Client" reader thread, not on the
   * caller's thread.
   */
  public void onExceptionThrown(MuleMessageInfo muleMessageInfo, ObjectFieldDefinition exceptionThrown);
  public void onScriptEvaluation(ScriptResultInfo info);
  /**
   * These report the connection being set up and the debugger session ending.
   */
  public void onConnected();
  public void onExit();

  /**
   * Callback which handles the response of when an error happened or request was rejected.
   * @param error Error message received from the server
   */
  public void onError(String error);

  /**
   * This callback is called when a new list of breakpoints are added.
   * @param breakpoints List of breakpoints added by the server reply.
   */
  public void onBreakpointsAdded(List<Breakpoint> breakpoints);
  /**
   * This is the counterpart of onBreakpointsAdded and receives the breakpoints the server reports
   * as removed.
   */
  public void onBreakpointsRemoved(List<Breakpoint> breakpoints);
  /**
   * Receives the field's new definition after an UpdateField request.
   */
  public void onFieldUpdated(ObjectFieldDefinition payload);

  /**
   * Callback which handles an exception coming from the EVAL request.
   * @param exception RemoteDebugException throwed on the server side
   */
  public void onScriptEvaluationException(RemoteDebugException exception);

  /**
   * This callback will be called after a breakpoint is enabled or disabled.
   * @param status boolean value indicating the status of the breakpoint (true: enabled, false: disabled)
   */
  public void onExceptionBreakpointStatusChange(Boolean status);

  /**
   * Callback which handles the response of new resume action event
   */
  public void onResume();

  /**
   * This callback is called when a event with information of inner fields is received.
   * @param innerFields Container with the data of the field
   */
  public void onInnerFieldsLoaded(ObjectFieldDefinition innerFields);

  /**
   * Callback executed when NEXT_STEP has been completed
   */
  public void onNextStepExecuted();
  /**
   * This is called when a RunToProcessor request completes on the server.
   */
  public void onRunToProcessorExecuted();
  public void onSchedulerStart();
  public void onSchedulerStop();
  /**
   * This reports a failure of a scheduler start, stop or trigger request. The three callbacks
   * below report their success.
   */
  public void onSchedulerActionException(RemoteDebugException exception);
  public void onSchedulerTrigger();

  /**
   * This event occurs when debugger stop execution by altering the process of MP execution.
   *
   * @param onExecutionStoppedEvent received with the path of the MP to notify when execution was stopped.
   */
  public void onExecutionStopped(OnExecutionStoppedEvent onExecutionStoppedEvent);
}
