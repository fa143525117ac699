/*
 * Runs its inner processors as a try-with-resources block. The first processor must leave a
 * payload that can be closed, the remaining processors run while that resource is open, and the
 * resource is closed afterwards whether or not they succeeded. A payload counts as closable if it
 * implements Closeable or has a public no-argument close method, which is then invoked
 * reflectively. Errors from closing are rethrown as DefaultMuleException unless
 * suppressedException is set.
 */
package com.garletia.mule.module.datamapper.processors;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.mule.api.DefaultMuleException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.processor.MessageProcessors;
import org.mule.config.i18n.MessageFactory;
import org.mule.processor.AbstractMessageProcessorOwner;
import org.mule.processor.chain.DefaultMessageProcessorChainBuilder;

public class TryResource extends AbstractMessageProcessorOwner implements MessageProcessor
{

    /**
     * Ordered inner processors: the first one opens the resource and the rest form the body.
     */
    private List<MessageProcessor> messageProcessors;
    private MessageProcessor headMP;
    private MessageProcessor tailMP;
    private boolean suppressedException;


    @Override
    public void initialise() throws InitialisationException
    {


        // At least one processor is required because the first one supplies the resource.
        if (messageProcessors.isEmpty())
        {
            throw new InitialisationException(MessageFactory.createStaticMessage("Try resource must have at least one inner message processor."), this);
        }


        // For processors [open, a, b], the head is a chain of just open and the tail is a chain of
        // a then b. With a single processor, the tail is built from an empty sublist.
        headMP = MessageProcessors.singletonChain(messageProcessors.get(0));

        final DefaultMessageProcessorChainBuilder defaultMessageProcessorChainBuilder = new DefaultMessageProcessorChainBuilder();
        defaultMessageProcessorChainBuilder.chain(messageProcessors.subList(1, messageProcessors.size()));

        try
        {
            tailMP = defaultMessageProcessorChainBuilder.build();
        }
        catch (MuleException e)
        {
            throw new InitialisationException(e, this);
        }

        // Parent initialisation runs only after both chains were built, and it works on the list
        // returned by getOwnedMessageProcessors.
        super.initialise();

    }

    @Override
    protected List<MessageProcessor> getOwnedMessageProcessors()
    {
        return messageProcessors;
    }

    public MuleEvent process(MuleEvent event) throws MuleException
    {
        Closeable resource = null;
        try
        {
            event = headMP.process(event);
            Object payload = event.getMessage().getPayload();

            // The resource is taken from the payload right after the head runs. If that payload is
            // not closable, asCloseable throws before the tail runs, and with resource still null
            // nothing is closed.
            resource = asCloseable(payload);

            event = tailMP.process(event);
        }
        finally
        {
            try
            {
                // Closing happens in finally, so it follows both a normal tail run and one that
                // threw.
                if (resource != null)
                {
                    resource.close();
                }
            }
            catch (IOExceptionAdapter e)
            {
                // The adapter is caught before IOException because it is a subclass. Its cause,
                // the failure from the reflected close, is reported rather than the adapter
                // itself.
                if (!isSuppressedException())
                {
                    throw new DefaultMuleException(e.getCause());
                }
            }
            catch (IOException e)
            {
                if (!isSuppressedException())
                {
                    throw new DefaultMuleException(e);
                }
            }

        }
        return event;
    }

    private Closeable asCloseable(Object payload) throws DefaultMuleException
    {
        Closeable resource;
        if (payload instanceof Closeable)
        {
            resource = (Closeable) payload;
        }
        else
        {

            try
            {
                // getMethod finds only public methods, inherited ones included, and here only one
                // taking no arguments.
                Method close = payload.getClass().getMethod("close");
                resource = new CloseableProxyClass(payload, close);
            }
            catch (NoSuchMethodException e)
            {
                throw new DefaultMuleException("Payload must be instance of " + Closeable.class + " or at least have a close() method declare");
            }


        }
        return resource;
    }

    public boolean isSuppressedException()
    {
        return suppressedException;
    }

    public void setSuppressedException(boolean suppressedException)
    {
        this.suppressedException = suppressedException;
    }

    public void setMessageProcessors(List<MessageProcessor> messageProcessors)
    {
        this.messageProcessors = messageProcessors;
    }

    /**
     * initialise assigns both headMP and tailMP, replacing any values set through these setters.
     */
    public void setHeadMP(MessageProcessor headMP)
    {
        this.headMP = headMP;
    }

    public void setTailMP(MessageProcessor tailMP)
    {
        this.tailMP = tailMP;
    }

    /**
     * Adapts an object that has a close method to Closeable, turning reflection failures and
     * exceptions thrown by that method into IOExceptionAdapter.
     */
    private class CloseableProxyClass implements Closeable
    {

        private Object toDelegate;
        private Method closeMethod;

        private CloseableProxyClass(Object toDelegate, Method closeMethod)
        {
            this.toDelegate = toDelegate;
            this.closeMethod = closeMethod;
        }

        public void close() throws IOException
        {
            try
            {
                closeMethod.invoke(toDelegate);
            }
            catch (IllegalAccessException e)
            {
                throw new IOExceptionAdapter(e);
            }
            catch (InvocationTargetException e)
            {
                // The wrapped cause is the exception thrown by the payload's own close method, not
                // the reflection wrapper.
                throw new IOExceptionAdapter(e.getCause());
            }
        }
    }

    private class IOExceptionAdapter extends IOException
    {

        private IOExceptionAdapter(Throwable throwable)
        {
            super(throwable);
        }
    }
}
