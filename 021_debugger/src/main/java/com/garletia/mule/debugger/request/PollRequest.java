/*
 * Carries a poll action to the server for one application and flow, or for all of them when
 * applyToAll is set; createCommand hands the stored values to a PollCommand that does the work.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.commands.ICommand;
import com.garletia.mule.debugger.commands.PollCommand;
import com.garletia.mule.debugger.commons.PollAction;

public class PollRequest extends AbstractDebuggerRequest
{
    private static final long serialVersionUID = -3770132565156419692L;

    private PollAction action;
    private String appName;
    private String flow;
    private boolean applyToAll;

    public PollRequest(PollAction action, String appName, String flow, boolean applyToAll)
    {
        this.action = action;
        this.appName = appName;
        this.flow = flow;
        this.applyToAll = applyToAll;
    }

    @Override
    public ICommand createCommand()
    {
        // The command takes app and flow before the action, which is a different order from this
        // constructor's parameters.
        return new PollCommand(this.appName, this.flow, this.action, this.applyToAll);
    }
}
