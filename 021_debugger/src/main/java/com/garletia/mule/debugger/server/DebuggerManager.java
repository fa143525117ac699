/*
 * Contract for tracking which message is being debugged, starting and stopping sessions on it, and
 * exposing the execution manager that steps or resumes it.
 */
package com.garletia.mule.debugger.server;

import org.mule.runtime.api.interception.InterceptionEvent;

public interface DebuggerManager {

    ExecutionManager getCurrentExecutionManager();

    MuleExecutionManager getMuleExecutionManager();

    void startDebugging(InterceptionEvent notification);

    void startDebugging(InterceptionEvent notification, ExecutionManager executionManager);

    boolean isDebuggingThisMessage(CorrelationIdProvider id);

    void stopDebugging();

    void stopAllDebuggingSessions();
}
