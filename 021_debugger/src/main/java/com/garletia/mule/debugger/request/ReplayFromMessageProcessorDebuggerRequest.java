/*
 * Holds a captured message snapshot, the application name and a path, and on the server turns them
 * into a ReplayFromMessageProcessorCommand that performs the replay.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.commands.ICommand;
import com.garletia.mule.debugger.commands.ReplayFromMessageProcessorCommand;
import com.garletia.mule.debugger.commons.MessageSnapshot;

public class ReplayFromMessageProcessorDebuggerRequest extends AbstractDebuggerRequest
{
    private static final long serialVersionUID = 1932422381172500376L;

    private String appName;
    private MessageSnapshot snapshot;

    private String path;

    public ReplayFromMessageProcessorDebuggerRequest(MessageSnapshot snapshot, String appName, String path)
    {
        this.appName = appName;
        this.snapshot = snapshot;
        this.path = path;
    }

    @Override
    public ICommand createCommand()
    {
        // The request does no checks of its own, so any null snapshot, name or path reaches the
        // command unchanged.
        return new ReplayFromMessageProcessorCommand(this.snapshot, this.appName, this.path);
    }


}
