/*
 * Bundles a SchedulerAction with the scheduler it targets: an application name, a flow, and a flag
 * for applying the action to all schedulers. createCommand repackages these fields into a
 * SchedulerCommand, which gets the action's executeOver.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.commands.ICommand;
import com.garletia.mule.debugger.commands.SchedulerCommand;
import com.garletia.mule.debugger.commons.SchedulerAction;

public class SchedulerRequest extends AbstractDebuggerRequest
{

    private static final long serialVersionUID = -3770132565156419692L;

    private SchedulerAction action;

    private String appName;

    private String flow;

    private boolean applyToAll;

    public SchedulerRequest(SchedulerAction action, String appName, String flow, boolean applyToAll)
    {
        this.action = action;
        this.appName = appName;
        this.flow = flow;
        this.applyToAll = applyToAll;
    }

    @Override
    public ICommand createCommand()
    {
        // The argument order here differs from the constructor's. The action moves from first to
        // third place, so keep the two in step when editing.
        return new SchedulerCommand(appName, flow, action, applyToAll);
    }

}
