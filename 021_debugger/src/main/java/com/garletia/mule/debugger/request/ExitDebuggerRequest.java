/*
 * Request with no payload that asks to exit the debugger. Each createCommand call returns a new
 * ExitDebuggerCommand.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.commands.ExitDebuggerCommand;
import com.garletia.mule.debugger.commands.ICommand;

public class ExitDebuggerRequest extends AbstractDebuggerRequest
{

    private static final long serialVersionUID = -3044446453501046851L;

    @Override
    public ICommand createCommand()
    {
        return new ExitDebuggerCommand();
    }

}
