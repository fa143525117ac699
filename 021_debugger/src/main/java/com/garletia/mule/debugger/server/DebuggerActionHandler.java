package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.MuleDebuggingContext;

import org.mule.api.MuleMessage;

/**
 * Actions driven by the debugger client that pause, resume or step the message being debugged.
 */
public interface DebuggerActionHandler
{
    public void doResume();

    public void doResume(MuleMessage muleMessage);

    public void doStepOver();

    /**
     * Tries to match the given processor with the current context processor and if it matches, sends the event,
     * otherwise, only do resume.
     *
     * @param cursor
     */
    public void doRunToProcessor(ProcessorPath cursor);

    public void doProcessMessage(MuleDebuggingContext event);

    public void doProcessExceptionMessage(MuleDebuggingContext event, Exception exception);

    /**
     * Claims the debugger for this message so later processors on it pause.
     */
    public void doBreakPoint(MuleDebuggingContext newMuleMessage);

    public MuleDebuggingContext getCurrentContext();
}
