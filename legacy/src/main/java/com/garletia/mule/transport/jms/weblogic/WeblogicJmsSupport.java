package com.garletia.mule.transport.jms.weblogic;

import java.util.Hashtable;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.NamingException;

import org.mule.api.MuleRuntimeException;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.config.i18n.MessageFactory;
import org.mule.transport.jms.Jms11Support;
import org.mule.transport.jms.JmsConnector;
import org.mule.util.StringUtils;

import weblogic.corba.client.spi.ServiceManager;

/**
 * JMS 1.1 support whose consumer and send operations run inside a pushed WebLogic subject when the
 * endpoint supplies a security principal.
 */
public class WeblogicJmsSupport extends Jms11Support
{
    
    public WeblogicJmsSupport(JmsConnector connector)
    {
        super(connector);
    }

    /**
     * Create a JMS message consumer.
     */
    @Override
    @SuppressWarnings("unchecked")
    public MessageConsumer createConsumer(final Session session, 
                                          final Destination destination, 
                                          final String messageSelector,
                                          final boolean noLocal, 
                                          final String durableName, 
                                          final boolean topic,
                                          final ImmutableEndpoint endpoint) 
        throws JMSException
    {
        // A null endpoint yields null properties, so the call runs with no pushed subject.
        return new WeblogicSecurityTemplate<MessageConsumer>(destination,
                endpoint != null ? endpoint.getProperties() : null) 
        {

            @Override
            public MessageConsumer runWithSecurityIfRequired() throws JMSException 
            {
                return WeblogicJmsSupport.super.createConsumer(session, destination, messageSelector, 
                    noLocal, durableName, topic, endpoint);
            }
        }.execute();
    }

    /**
     * Create a JMS message consumer.
     * 
     * @param session       the current session
     * @param destination   the destination to consume from
     * @param topic         indicates whether the destination is a topic or a queue
     */
    @Override
    @SuppressWarnings("unchecked")
    public MessageConsumer createConsumer(final Session session, 
                      final Destination destination, 
                      final boolean topic,
                      final ImmutableEndpoint endpoint) 
          throws JMSException 
    {
        // Unlike the other overloads, this one requires a non-null endpoint.
        return new WeblogicSecurityTemplate<MessageConsumer>(destination, endpoint.getProperties()) 
        {

            @Override
            public MessageConsumer runWithSecurityIfRequired() throws JMSException 
            {
                return WeblogicJmsSupport.super.createConsumer(session, destination, topic, endpoint);
            }

        }.execute();
    }

    /**
     * Sends a JMS message to the specified destination.
     * 
     * @param producer  the message producer
     * @param message   the message to send
     * @param dest      the destination to send to
     * @param persistent
     *            true if the message should be sent with persistent QoS
     * @param priority  the message priority between 0 and 9 i.e. low to high
     * @param ttl       the time-to-live for the message
     * @param topic     indicates whether the destination is a topic or a queue
     */
    @Override
    public void send(final MessageProducer producer, 
                           final Message message, 
                           final Destination dest, 
                           final boolean persistent,
                           final int priority, 
                           final long ttl, 
                           final boolean topic,
                           final ImmutableEndpoint endpoint) 
        throws JMSException 
    {
        // The raw template type is used because a send returns nothing; the result of execute is
        // discarded.
        new WeblogicSecurityTemplate(dest, endpoint != null ? endpoint.getProperties() : null) 
        {
            @Override
            public Object runWithSecurityIfRequired() throws JMSException 
            {
                WeblogicJmsSupport.super.send(producer, message, dest, persistent, priority, ttl, topic, endpoint);
                return null;
            }
        }.execute();
    }

    /**
     * Sends a JMS message to the producer's destination.
     * 
     * @param producer
     *            the message producer
     * @param message
     *            the message to send
     * @param persistent
     *            true if the message should be sent with persistent QoS
     * @param priority
     *            the message priority between 0 and 9 i.e. low to high
     * @param ttl
     *            the time-to-live for the message
     * @param topic
     *            indicates whether the destination is a topic or a queue
     */
    @Override
    public void send(final MessageProducer producer, 
                           final Message message, 
                           final boolean persistent,
                           final int priority, 
                           final long ttl, 
                           final boolean topic,
                           final ImmutableEndpoint endpoint) 
        throws JMSException 
    {
        // The producer's own destination is only used to name the failure if pushing the security
        // context fails.
        new WeblogicSecurityTemplate(producer.getDestination(), endpoint != null ? endpoint.getProperties() : null) 
        {
            
            @Override
            public Object runWithSecurityIfRequired() throws JMSException 
            {
                WeblogicJmsSupport.super.send(producer, message, persistent, priority, ttl, topic, endpoint);
                return null;
            }
        }.execute();
    }
    
    /**
     * Helper class to handle security, if required. It pushes a security context when a
     * security principal is present and pops that context afterwards.
     *    
     * @param <T> The return value for this security template.
     */
    protected abstract class WeblogicSecurityTemplate<T> 
    {
           
        /**
         * Kept only to build the error message when the security context cannot be pushed.
         */
        private Destination destination; 

        /**
         * Endpoint properties, possibly null; when they hold a security principal, all of them are
         * handed to WebLogic as the environment for the pushed subject.
         */
        private Map properties;

        public WeblogicSecurityTemplate(Destination destination, Map properties) 
        {
            this.destination = destination;
            this.properties = properties;
        }

        public T execute() throws JMSException 
        {
            // Tracks whether a subject was pushed, so the finally block pops only what this call
            // pushed and pushes and pops stay balanced.
            boolean contextPushed = false;
            try
            {
                // A null, empty or whitespace-only principal means no subject is pushed and the
                // operation runs under the current identity.
                String principal = properties != null ? (String) properties.get(Context.SECURITY_PRINCIPAL) : null;
                if (StringUtils.isNotBlank(principal)) 
                {
                    // Copied into a Hashtable because pushSubject takes one; the whole property
                    // map, not just the principal, goes along as the environment.
                    ServiceManager.getSecurityManager().pushSubject(new Hashtable(properties), null);
                    contextPushed = true;
                }
                // Runs inside the try so the finally block pops the subject even when the
                // operation throws.
                return runWithSecurityIfRequired();
            } 
            catch (NamingException nex) 
            {
                // A naming failure from pushSubject is rethrown unchecked, so callers see it
                // alongside JMS exceptions without declaring it.
                throw new MuleRuntimeException(
                    MessageFactory.createStaticMessage("Failed to push security context for " + destination.toString()), 
                    nex);
            } 
            finally 
            {
                // Popping must follow every successful push, whatever happens during the
                // operation; otherwise the subject would stay in effect for later work on this
                // thread.
                if (contextPushed) 
                {
                   ServiceManager.getSecurityManager().popSubject();
                }
            }
        }
        
        /**
         * The JMS operation itself; subclasses delegate to the superclass implementation so only
         * the security wrapping differs.
         */
        public abstract T runWithSecurityIfRequired() throws JMSException;
    }

}
