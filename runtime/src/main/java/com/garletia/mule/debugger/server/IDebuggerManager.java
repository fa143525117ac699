/*
 * Declares the contract for debugging one message at a time: starting and ending a session,
 * getting the execution manager that drives it, and a per-message stepping flag, with messages
 * matched through IdProvider ids.
 */
package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.server.impl.MuleExecutionManager;

import org.mule.runtime.api.interception.InterceptionEvent;

public interface IDebuggerManager {

    IExecutionManager getCurrentExecutionManager();

    MuleExecutionManager getMuleExecutionManager();

    void startDebugging(InterceptionEvent notification);

    void startDebugging(InterceptionEvent notification, IExecutionManager manager);

    boolean isDebuggingThisMessage(IdProvider event);

    void stopDebugging();

    void stopAllDebuggingSessions();

    void setStepping(InterceptionEvent processorNotification, Boolean value);

    Boolean isStepping(final IdProvider event);
}
