/*
 * Request that asks to turn exception breakpoints on or off.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.commands.EnableExceptionBreakpointCommand;
import com.garletia.mule.debugger.commands.ICommand;

public class EnableExceptionBreakpointRequest extends AbstractDebuggerRequest
{

    private static final long serialVersionUID = 7385326020452236751L;

    /**
     * true enables them and false disables them.
     */
    private boolean enabled;

    public EnableExceptionBreakpointRequest(boolean enabled)
    {
        this.enabled = enabled;
    }

    /**
     * Each call builds a new command from the stored flag.
     */
    @Override
    public ICommand createCommand()
    {
        return new EnableExceptionBreakpointCommand(enabled);
    }
}
