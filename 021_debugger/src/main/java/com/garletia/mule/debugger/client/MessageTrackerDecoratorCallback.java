package com.garletia.mule.debugger.client;

import com.garletia.mule.debugger.commons.Breakpoint;
import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.response.MuleMessageInfo;
import com.garletia.mule.debugger.response.ObjectFieldDefinition;
import com.garletia.mule.debugger.response.OnExecutionStoppedEvent;
import com.garletia.mule.debugger.response.ScriptResultInfo;

import java.util.List;
import java.util.Stack;

/**
 * Decorates a callback, keeping track of the received messages so resume and step notifications are only forwarded
 * when they apply to the tracked messages
 */
public class MessageTrackerDecoratorCallback implements IDebuggerResponseCallback {

  /**
   * The client wraps only its default handler with this class, so only events routed there are
   * tracked.
   */
  private IDebuggerResponseCallback decorated;
  /**
   * The stack holds one entry per arrived message not yet released. Resume, next step and
   * run-to-processor each pop one entry.
   */
  private Stack<MuleMessageInfo> receivedMessages = new Stack<>();
  private String lastMessageRootId = null;
  /**
   * This is true when the latest arrival's correlation id differs from the previous one. It is
   * cleared once no tracked message is pending on resume.
   */
  private boolean flowChanged = false;

  public MessageTrackerDecoratorCallback(IDebuggerResponseCallback decorated) {
    this.decorated = decorated;
  }

  @Override
  public void onMuleMessageArrived(MuleMessageInfo muleMessageInfo) {

    // The first arrival after a reset never counts as a change. For example, ids A then A give
    // false, and A then B give true.
    flowChanged = lastMessageRootId!=null && !lastMessageRootId.equals(muleMessageInfo.getCorrelationId());
    lastMessageRootId = muleMessageInfo.getCorrelationId();

    receivedMessages.push(muleMessageInfo);
    decorated.onMuleMessageArrived(muleMessageInfo);
  }

  @Override
  public void onMuleMessageLeft(MuleMessageInfo muleMessageInfo) {
    decorated.onMuleMessageLeft(muleMessageInfo);
  }

  @Override
  public void onExceptionThrown(MuleMessageInfo muleMessageInfo, ObjectFieldDefinition exceptionThrown) {
    decorated.onExceptionThrown(muleMessageInfo, exceptionThrown);
  }

  @Override
  public void onScriptEvaluation(ScriptResultInfo info) {
    decorated.onScriptEvaluation(info);
  }

  @Override
  public void onConnected() {
    decorated.onConnected();
  }

  @Override
  public void onExit() {
    decorated.onExit();
  }

  @Override
  public void onError(String error) {
    decorated.onError(error);
  }

  @Override
  public void onBreakpointsAdded(List<Breakpoint> breakpoints) {
    decorated.onBreakpointsAdded(breakpoints);
  }

  @Override
  public void onBreakpointsRemoved(List<Breakpoint> breakpoints) {
    decorated.onBreakpointsRemoved(breakpoints);
  }

  @Override
  public void onFieldUpdated(ObjectFieldDefinition payload) {
    decorated.onFieldUpdated(payload);
  }

  @Override
  public void onScriptEvaluationException(RemoteDebugException exception) {
    decorated.onScriptEvaluationException(exception);
  }

  @Override
  public void onExceptionBreakpointStatusChange(Boolean status) {
    decorated.onExceptionBreakpointStatusChange(status);
  }

  @Override
  public void onResume() {
    // The pop is guarded, so a resume with nothing tracked is still forwarded.
    if (!receivedMessages.isEmpty()) {
      receivedMessages.pop();
    }

    // only forward the resume once no tracked message is pending
    if(receivedMessages.isEmpty()) {
      // Clearing the id and flowChanged makes the next arrival start a fresh comparison.
      lastMessageRootId = null;
      flowChanged = false;
      decorated.onResume();
    }
  }

  @Override
  public void onInnerFieldsLoaded(ObjectFieldDefinition innerFields) {
    decorated.onInnerFieldsLoaded(innerFields);
  }

  @Override
  public void onNextStepExecuted() {
    // A next step with no tracked message is dropped and not forwarded.
    if (!receivedMessages.isEmpty()) {
      receivedMessages.pop();

      decorated.onNextStepExecuted();
    }
  }

  @Override
  public void onRunToProcessorExecuted() {
    // The pop is unguarded, so at least one tracked message is expected. On an empty stack
    // Stack.pop throws EmptyStackException, and the decorated callback is not called.
    receivedMessages.pop();
    decorated.onRunToProcessorExecuted();
  }

  @Override
  public void onSchedulerStart() {
    decorated.onSchedulerStart();
  }

  @Override
  public void onSchedulerStop() {
    decorated.onSchedulerStop();
  }

  @Override
  public void onSchedulerActionException(RemoteDebugException exception) {
    decorated.onSchedulerActionException(exception);
  }

  @Override
  public void onSchedulerTrigger() {
    decorated.onSchedulerTrigger();
  }

  @Override
  public void onExecutionStopped(OnExecutionStoppedEvent onExecutionStoppedEvent) {
    decorated.onExecutionStopped(onExecutionStoppedEvent);
  }
}
