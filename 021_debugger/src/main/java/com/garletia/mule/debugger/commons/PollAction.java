/*
 * Binds each poll command to an action run on every scheduler in a collection: start for START,
 * stop for STOP and schedule for TRIGGER. Each constant holds its own ActionExecutor, and
 * executeOver only delegates to it. If a scheduler throws, the loop ends there and later
 * schedulers are not reached. The exception is not rethrown; it is wrapped in a
 * RemoteDebugException inside a PollCommandExceptionResponse. Otherwise the response matching the
 * command is returned.
 */
package com.garletia.mule.debugger.commons;

import com.garletia.mule.debugger.exception.RemoteDebugException;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;
import com.garletia.mule.debugger.response.PollCommandExceptionResponse;
import com.garletia.mule.debugger.response.PollStartResponse;
import com.garletia.mule.debugger.response.PollStopResponse;
import com.garletia.mule.debugger.response.PollTriggerResponse;

import java.util.Collection;

import org.mule.api.schedule.Scheduler;

public enum PollAction
{
    START(new ActionExecutor()
    {
        @Override
        public IDebuggerServerEvent execute(Collection<Scheduler> schedulers)
        {
            try
            {
                // An empty collection skips the loop and still returns PollStartResponse.
                for (Scheduler scheduler : schedulers)
                {
                    scheduler.start();
                }
                return new PollStartResponse();
            }
            catch (Exception e)
            {
                return new PollCommandExceptionResponse(new RemoteDebugException(e.getMessage(), e));
            }
        }
    }),
    STOP(new ActionExecutor()
    {
        @Override
        public IDebuggerServerEvent execute(Collection<Scheduler> schedulers)
        {
            try
            {
                for (Scheduler scheduler : schedulers)
                {
                    scheduler.stop();
                }
                return new PollStopResponse();
            }
            catch (Exception e)
            {
                return new PollCommandExceptionResponse(new RemoteDebugException(e.getMessage(), e));
            }
        }
    }),
    TRIGGER(new ActionExecutor()
    {
        @Override
        public IDebuggerServerEvent execute(Collection<Scheduler> schedulers)
        {
            try
            {
                for (Scheduler scheduler : schedulers)
                {
                    scheduler.schedule();
                }
                return new PollTriggerResponse();
            }
            catch (Exception e)
            {
                return new PollCommandExceptionResponse(new RemoteDebugException(e.getMessage(), e));
            }
        }
    });

    /**
     * Fixed per constant by the constructor and never reassigned.
     */
    private ActionExecutor actionExecutor;

    private PollAction(ActionExecutor actionExecutor)
    {
        this.actionExecutor = actionExecutor;
    }

    /**
     * Declared to throw Exception because the interface does, though each executor shown here
     * catches its own exceptions and returns a response instead.
     */
    public IDebuggerServerEvent executeOver(Collection<Scheduler> schedulers) throws Exception
    {
        return actionExecutor.execute(schedulers);
    }

    /**
     * Private, so only the constants above supply executors.
     */
    private interface ActionExecutor
    {
        IDebuggerServerEvent execute(Collection<Scheduler> schedulers) throws Exception;
    }
}
