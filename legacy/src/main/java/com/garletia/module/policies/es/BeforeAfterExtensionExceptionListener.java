/*
 * Wraps a messaging exception handler so that an optional before chain runs first, then the
 * wrapped handler, then an optional after chain, each receiving the event returned by the previous
 * step. If a step throws a MuleException, the error is logged and the current transaction is
 * rolled back. The handler then returns the last event produced, carrying the failure as its
 * exception payload, instead of propagating the exception.
 */
package com.garletia.module.policies.es;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.exception.MessagingExceptionHandler;
import org.mule.api.processor.MessageProcessorChain;
import org.mule.message.DefaultExceptionPayload;
import org.mule.transaction.TransactionCoordination;

public class BeforeAfterExtensionExceptionListener implements MessagingExceptionHandler
{

    protected transient Log logger = LogFactory.getLog(getClass());

    private MessagingExceptionHandler delegate;
    /**
     * Both chains are optional; a null chain is skipped in handleException.
     */
    private MessageProcessorChain before;
    private MessageProcessorChain after;

    public BeforeAfterExtensionExceptionListener(MessagingExceptionHandler delegate)
    {
        // Unwraps nested listeners down to the innermost plain handler, so wrapping an already
        // wrapped handler adds no layer. The inner wrappers' before and after chains are not
        // carried over; wrapping W2 around W1 around h stores h.
        while (delegate instanceof BeforeAfterExtensionExceptionListener)
            delegate = ((BeforeAfterExtensionExceptionListener)delegate).getDelegate();
        this.delegate = delegate;
    }

    private MessagingExceptionHandler getDelegate()
    {
        return delegate;
    }
    
    public void setBefore(MessageProcessorChain before)
    {
        this.before = before;
    }

    public void setAfter(MessageProcessorChain after)
    {
        this.after = after;
    }

    @Override
    public MuleEvent handleException(Exception exception, MuleEvent event)
    {
        // Holds the last event successfully produced, so on failure the payload is set on the
        // output of the step before the one that failed, or on the incoming event.
        MuleEvent processedEvent = event;
        try
        {
            if (before != null)
            {
                processedEvent = before.process(processedEvent);
            }
            processedEvent = delegate.handleException(exception, processedEvent);
            if (after != null)
            {
                processedEvent = after.process(processedEvent);
            }
            return processedEvent;
        }
        catch (MuleException e)
        {
            MessagingException messagingException;
            if (e instanceof MessagingException)
            {
                messagingException = (MessagingException) e;
            }
            else
            {
                // Non-messaging exceptions are wrapped together with the last produced event.
                messagingException = new MessagingException(processedEvent, e);
            }
            try
            {
                logger.error("Exception during exception strategy execution");

                TransactionCoordination.getInstance().rollbackCurrentTransaction();
            }
            catch (Exception ex)
            {
                // rollback failures are ignored
            }
            // The payload holds the exception thrown by a chain or the handler, not the exception
            // originally passed in.
            processedEvent.getMessage().setExceptionPayload(new DefaultExceptionPayload(messagingException));
            return processedEvent;
        }
    }
}
