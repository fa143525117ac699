/*
 * Declares one handler method per kind of debugger response: message arrival and departure,
 * exceptions, script results, and breakpoint, field, stepping and scheduler events. Each handler
 * receives the payload its event carries. Connection lifecycle is reported through onConnected,
 * onExit and onError, while failures in script evaluation and scheduler actions arrive as
 * RemoteDebugException values.
 */
package com.garletia.mule.debugger.response.callback;

import com.garletia.mule.debugger.dto.Breakpoint;
import com.garletia.mule.debugger.dto.MuleMessageInfo;
import com.garletia.mule.debugger.dto.ObjectFieldDefinition;
import com.garletia.mule.debugger.dto.ScriptResultInfo;
import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.response.OnExecutionStoppedResponse;

import java.util.List;

public interface IDebuggerResponseCallback {

    void onMuleMessageArrived(MuleMessageInfo messageInfo);

    void onMuleMessageLeft(MuleMessageInfo messageInfo);

    void onExceptionThrown(MuleMessageInfo messageInfo, ObjectFieldDefinition exceptionFieldDefinition);

    void onScriptEvaluation(ScriptResultInfo result);

    void onConnected();

    void onExit();

    void onError(String message);

    void onBreakpointsAdded(List<Breakpoint> updatedBreakpoints);

    void onBreakpointsRemoved(List<Breakpoint> updatedBreakpoints);

    void onFieldUpdated(ObjectFieldDefinition updatedField);

    void onScriptEvaluationException(RemoteDebugException exception);

    /**
     * The status is a boxed Boolean, so in Java a null reference can arrive here.
     */
    void onExceptionBreakpointStatusChange(Boolean isEnabled);

    void onResume();

    void onInnerFieldsLoaded(ObjectFieldDefinition updatedField);

    void onNextStepExecuted();

    void onRunToProcessorExecuted();

    void onSchedulerStart();

    void onSchedulerStop();

    void onSchedulerActionException(RemoteDebugException exception);

    void onSchedulerTrigger();

    void onExecutionStopped(OnExecutionStoppedResponse onExecutionStoppedResponse);
}
