/*
 * Request with no payload that asks for the next step. createCommand returns a new
 * NextStepCommand.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.commands.ICommand;
import com.garletia.mule.debugger.commands.NextStepCommand;

public class NextStepRequest extends AbstractDebuggerRequest
{

    private static final long serialVersionUID = -4502984163497803203L;

    @Override
    public ICommand createCommand()
    {
        return new NextStepCommand();
    }

}
