/*
 * Runs one scheduler operation (start, stop or trigger) over a list of schedulers and reports the
 * outcome as a debugger server event. Each constant holds its own executor, and executeOver simply
 * calls it. The loop goes through the list in order. If one call throws, the loop stops, so
 * earlier schedulers stay changed and later ones are untouched. The exception is wrapped and
 * returned as a SchedulerCommandExceptionResponse, not thrown. An empty list does nothing and
 * still returns the success response.
 */
package com.garletia.mule.debugger.commons;

import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;
import com.garletia.mule.debugger.response.SchedulerCommandExceptionResponse;
import com.garletia.mule.debugger.response.SchedulerStartResponse;
import com.garletia.mule.debugger.response.SchedulerStopResponse;
import com.garletia.mule.debugger.response.SchedulerTriggerResponse;

import java.util.List;

import org.mule.runtime.api.source.SchedulerMessageSource;

public enum SchedulerAction
{

    START(schedulers -> {
        try
        {
            for (SchedulerMessageSource scheduler : schedulers)
            {
                scheduler.start();
            }
            return new SchedulerStartResponse();
        }
        catch (Exception e)
        {
            return new SchedulerCommandExceptionResponse(new RemoteDebugException(e.getMessage(), e));
        }
    }),

    STOP(schedulers -> {
        try
        {
            for (SchedulerMessageSource scheduler : schedulers)
            {
                scheduler.stop();
            }
            return new SchedulerStopResponse();
        }
        catch (Exception e)
        {
            return new SchedulerCommandExceptionResponse(new RemoteDebugException(e.getMessage(), e));
        }
    }),

    TRIGGER(schedulers -> {
        try
        {
            for (SchedulerMessageSource scheduler : schedulers)
            {
                scheduler.trigger();
            }
            return new SchedulerTriggerResponse();
        }
        catch (Exception e)
        {
            return new SchedulerCommandExceptionResponse(new RemoteDebugException(e.getMessage(), e));
        }
    });

    /**
     * Declares Exception so that every constant can share one signature, even though the lambdas
     * shown catch their own exceptions.
     */
    private interface ActionExecutor
    {
        IDebuggerServerEvent execute(List<SchedulerMessageSource> schedulers) throws Exception;
    }

    private ActionExecutor actionExecutor;

    SchedulerAction(ActionExecutor actionExecutor)
    {
        this.actionExecutor = actionExecutor;
    }

    /**
     * Dispatches to the executor bound to this constant. For example, STOP.executeOver(list) calls
     * stop() on each element.
     */
    public IDebuggerServerEvent executeOver(List<SchedulerMessageSource> schedulers) throws Exception
    {
        return actionExecutor.execute(schedulers);
    }

}
