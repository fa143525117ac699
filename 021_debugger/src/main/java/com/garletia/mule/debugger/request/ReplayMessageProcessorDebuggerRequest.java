/*
 * Sends a message snapshot, an application name and a path to the server, where createCommand
 * wraps them in a ReplayMessageProcessorCommand that runs the replay.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.commands.ICommand;
import com.garletia.mule.debugger.commands.ReplayMessageProcessorCommand;
import com.garletia.mule.debugger.commons.MessageSnapshot;

public class ReplayMessageProcessorDebuggerRequest extends AbstractDebuggerRequest
{
    private static final long serialVersionUID = 588043796541675224L;

    private String appName;
    private MessageSnapshot snapshot;

    private String path;

    public ReplayMessageProcessorDebuggerRequest(MessageSnapshot snapshot, String appName, String path)
    {
        this.appName = appName;
        this.snapshot = snapshot;
        this.path = path;
    }

    @Override
    public ICommand createCommand()
    {
        // Each call builds a fresh command from the stored fields, so a single request can produce
        // several independent commands.
        return new ReplayMessageProcessorCommand(this.snapshot, this.appName, this.path);
    }
}
