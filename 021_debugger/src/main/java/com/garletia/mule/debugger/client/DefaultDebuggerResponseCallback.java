/*
 * Implements IDebuggerResponseCallback with an empty body in every method, so any event routed
 * here is accepted and dropped. A subclass can extend it and override only the events it needs.
 * DebuggerClient.start takes such a callback as the handler for responses that have no registered
 * callback.
 */
package com.garletia.mule.debugger.client;

import com.garletia.mule.debugger.commons.Breakpoint;
import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.response.MuleMessageInfo;
import com.garletia.mule.debugger.response.ObjectFieldDefinition;
import com.garletia.mule.debugger.response.OnExecutionStoppedEvent;
import com.garletia.mule.debugger.response.ScriptResultInfo;

import java.util.List;

public class DefaultDebuggerResponseCallback implements IDebuggerResponseCallback {

  @Override
  public void onMuleMessageArrived(MuleMessageInfo muleMessageInfo) {

  }

  @Override
  public void onMuleMessageLeft(MuleMessageInfo muleMessageInfo) {

  }

  @Override
  public void onExceptionThrown(MuleMessageInfo muleMessageInfo, ObjectFieldDefinition exceptionThrown) {

  }

  @Override
  public void onScriptEvaluation(ScriptResultInfo info) {

  }

  @Override
  public void onConnected() {

  }

  @Override
  public void onExit() {

  }

  /**
   * Errors and rejected requests vanish silently unless a subclass overrides this.
   */
  @Override
  public void onError(String error) {

  }

  @Override
  public void onBreakpointsAdded(List<Breakpoint> breakpoints) {

  }

  @Override
  public void onBreakpointsRemoved(List<Breakpoint> breakpoints) {

  }

  @Override
  public void onFieldUpdated(ObjectFieldDefinition payload) {

  }

  @Override
  public void onScriptEvaluationException(RemoteDebugException exception) {

  }

  @Override
  public void onExceptionBreakpointStatusChange(Boolean status) {

  }

  /**
   * Behind MessageTrackerDecoratorCallback, this runs only once the decorator's stack of tracked
   * messages is empty.
   */
  @Override
  public void onResume() {

  }

  @Override
  public void onInnerFieldsLoaded(ObjectFieldDefinition innerFields) {

  }

  @Override
  public void onNextStepExecuted() {

  }

  @Override
  public void onRunToProcessorExecuted() {

  }

  @Override
  public void onSchedulerStart() {

  }

  @Override
  public void onSchedulerStop() {

  }

  /**
   * Scheduler failures are swallowed here; override to surface them.
   */
  @Override
  public void onSchedulerActionException(RemoteDebugException exception) {

  }

  @Override
  public void onSchedulerTrigger() {

  }

  @Override
  public void onExecutionStopped(OnExecutionStoppedEvent onExecutionStoppedEvent) {

  }
}
