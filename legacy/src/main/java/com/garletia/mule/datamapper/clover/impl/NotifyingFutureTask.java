package com.garletia.mule.datamapper.clover.impl;

import com.garletia.mule.module.datamapper.api.FutureCallback;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.aldetec.graph.Result;
import org.aldetec.graph.runtime.WatchDog;

/**
 * Runs a graph's watchdog and, once it ends, tells the callback how: done with the result, failed with
 * the cause, or cancelled.
 */
public class NotifyingFutureTask extends FutureTask<Result>
{
    private final FutureCallback<Result> callback;

    public NotifyingFutureTask(WatchDog watchDog, FutureCallback<Result> callback)
    {
        super(watchDog);
        this.callback = callback;
    }

    /**
     * FutureTask calls this once on every kind of completion, so get() returns at once. An
     * ExecutionException is unwrapped, and the callback receives the watchdog's own exception.
     */
    @Override
    protected void done()
    {
        try
        {
            callback.done(get());
        }
        catch (CancellationException e)
        {
            callback.cancelled();
        }
        catch (InterruptedException e)
        {
            callback.failed(e);
        }
        catch (ExecutionException e)
        {
            callback.failed(e.getCause());
        }
    }
}
