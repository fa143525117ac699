package com.garletia.mule.module.datamapper.clover.impl;

import com.garletia.mule.module.datamapper.api.Status;
import com.garletia.mule.module.datamapper.api.TransformationResult;
import com.garletia.mule.module.datamapper.impl.DefaultGraphExecutor;

import java.util.HashMap;
import java.util.Map;

import org.aldetec.graph.Result;
import org.aldetec.graph.dictionary.Dictionary;

/**
 * Result of one graph run: the engine's result and the values the graph left in its dictionary.
 */
public class CloverResult implements TransformationResult
{
    private final Result result;
    private final Dictionary dictionary;
    private Throwable causeException;

    public CloverResult(Result result, Dictionary dictionary)
    {
        this.result = result;
        this.dictionary = dictionary;
    }

    @Override
    public Status getStatus()
    {
        // Any other Result value maps to ERROR. Only FINISHED_OK becomes Status.OK, which the
        // executor requires before returning a graph to its pool.
        switch (result)
        {
            case FINISHED_OK:
                return Status.OK;
            case RUNNING:
                return Status.RUNNING;
            case ABORTED:
                return Status.ABORTED;
            case READY:
                return Status.READY;
            default:
                return Status.ERROR;
        }
    }

    @Override
    public String getMessage()
    {
        // For example, ABORTED with a cause message "timeout" gives "ABORTED: timeout"; with no
        // cause it gives just "ABORTED".
        return causeException == null ? result.name() : result.name() + ": " + causeException.getMessage();
    }

    @Override
    public Object getPayload()
    {
        // Read from the dictionary at call time, not when the result was built.
        return dictionary.getValue(DefaultGraphExecutor.MULE_OUTPUT_PAYLOAD_KEY);
    }

    @Override
    public Map<String, Object> getOutputArguments()
    {
        Map<String, Object> outputArguments = new HashMap<String, Object>();
        for (String key : dictionary.getOutputKeys())
        {
            // The output payload is left out here; getPayload returns it.
            if (!DefaultGraphExecutor.MULE_OUTPUT_PAYLOAD_KEY.equals(key))
            {
                outputArguments.put(key, dictionary.getValue(key));
            }
        }
        return outputArguments;
    }

    @Override
    public Throwable getCauseException()
    {
        return causeException;
    }

    public void setCauseException(Throwable causeException)
    {
        this.causeException = causeException;
    }
}
