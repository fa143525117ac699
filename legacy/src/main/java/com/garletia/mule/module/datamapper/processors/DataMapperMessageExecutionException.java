/*
 * Wraps a mapping failure during message processing as a MessagingException, keeping the event
 * that was being processed.
 */
package com.garletia.mule.module.datamapper.processors;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;

public class DataMapperMessageExecutionException extends MessagingException
{

    public DataMapperMessageExecutionException(MuleEvent event, Throwable t)
    {
        super(event,t);
    }
}
