/*
 * Request with no payload that asks the debugger to resume. createCommand returns a new
 * ResumeCommand.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.commands.ICommand;
import com.garletia.mule.debugger.commands.ResumeCommand;

public class ResumeDebuggerRequest extends AbstractDebuggerRequest
{

    private static final long serialVersionUID = -5626588115685108826L;

    @Override
    public ICommand createCommand()
    {
        return new ResumeCommand();
    }

}
