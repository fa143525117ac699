/*
 * Runs a poll action against one application's poll schedulers, either all of them or only those
 * of one named flow, and returns the action's response; any exception from the action becomes an
 * error response carrying its message.
 */
package com.garletia.mule.debugger.commands;

import com.garletia.mule.debugger.commons.PollAction;
import com.garletia.mule.debugger.response.ErrorResponse;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;

import java.util.Collection;

import org.mule.api.MuleContext;
import org.mule.api.schedule.Scheduler;
import org.mule.api.schedule.Schedulers;

public class PollCommand extends AbstractCommand
{

    private String flow;
    private PollAction action;
    private String appName;
    private boolean applyToAll;

    public PollCommand(String appName, String flow, PollAction action, boolean applyToAll)
    {
        this.appName = appName;
        this.flow = flow;
        this.action = action;
        this.applyToAll = applyToAll;
    }

    @Override
    public IDebuggerServerEvent execute()
    {
        MuleContext muleContext = this.getMuleContextProvider().getMuleContext(appName);
        Collection<Scheduler> schedulers;
        // With applyToAll set, the flow name is ignored; otherwise only the schedulers that poll
        // the named flow are looked up.
        if (applyToAll)
        {
            schedulers = muleContext.getRegistry().lookupScheduler(Schedulers.allPollSchedulers());
        } else
        {
            schedulers = muleContext.getRegistry().lookupScheduler(Schedulers.flowConstructPollingSchedulers(flow));
        }
        try
        {
            return action.executeOver(schedulers);
        } catch (Exception e)
        {
            return new ErrorResponse(e.getMessage());
        }
    }
}
