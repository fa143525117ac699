/*
 * Asks execution to run until it reaches a given message processor. The target is named by a path
 * string that createCommand passes to RunToProcessorCommand.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.commands.ICommand;
import com.garletia.mule.debugger.commands.RunToProcessorCommand;

public class RunToProcessorDebuggerRequest extends AbstractDebuggerRequest
{

    private static final long serialVersionUID = -2219124935236919148L;

    /**
     * Neither checked nor parsed here.
     */
    private String messageProcessorPath;


    public RunToProcessorDebuggerRequest(String messageProcessorPath)
    {
        this.messageProcessorPath = messageProcessorPath;
    }

    @Override
    public ICommand createCommand()
    {
        return new RunToProcessorCommand(messageProcessorPath);
    }
}
