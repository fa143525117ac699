/*
 * Polls a JMS endpoint inside non-XA local transactions. Each poll runs a callback under an
 * execution template; the callback opens a session and a consumer, waits up to localTimeout for
 * one message, and routes that message on the polling thread. Each session is stored in
 * pollingContext under the current transaction id. A notification listener filtered on that id
 * commits or rolls back the session when the transaction ends, then closes it and removes the
 * entry. Consumers are closed after each receive, but sessions stay open until their transaction
 * ends; queues allow multiple transacted receivers and topics do not.
 */
package com.garletia.mule.transport.jms;

import java.text.MessageFormat;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.commons.logging.Log;
import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.MuleRuntimeException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.TransactionNotificationListener;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.execution.ExecutionCallback;
import org.mule.api.execution.ExecutionTemplate;
import org.mule.api.lifecycle.CreateException;
import org.mule.api.routing.filter.Filter;
import org.mule.api.transaction.Transaction;
import org.mule.api.transaction.TransactionException;
import org.mule.api.transport.Connector;
import org.mule.config.i18n.MessageFactory;
import org.mule.context.notification.NotificationException;
import org.mule.context.notification.TransactionNotification;
import org.mule.transaction.TransactionCoordination;
import org.mule.transport.ConnectException;
import org.mule.transport.TransactedPollingMessageReceiver;
import org.mule.transport.jms.JmsConnector;
import org.mule.transport.jms.JmsSupport;
import org.mule.transport.jms.filters.JmsSelectorFilter;
import org.mule.transport.jms.redelivery.RedeliveryHandler;
import org.mule.util.ClassUtils;
import org.mule.util.MapUtils;

public class TransactedPollingJmsMessageReceiver extends TransactedPollingMessageReceiver
{
    /**
     * Poll interval used when the endpoint has no pollingFrequency property, read in
     * DEFAULT_JMS_POLL_TIMEUNIT.
     */
    public static final long DEFAULT_JMS_POLL_FREQUENCY = 100;
    public static final TimeUnit DEFAULT_JMS_POLL_TIMEUNIT = TimeUnit.MILLISECONDS;

    protected JmsConnector jmsConnector;
    
    /**
     * Transaction timeout from the endpoint's transaction config; it is both the default and the
     * upper bound for localTimeout.
     */
    protected int timeout;

    /**
     * keeps jms context for each polling transaction, keyed by transaction id
     */
    protected final ConcurrentMap<String, JmsPollingThreadContext> pollingContext = new ConcurrentHashMap<String, JmsPollingThreadContext>();

    /**
     * True when the topic resolver treats the endpoint as a topic; it turns off multiple
     * transacted receivers and makes shouldConsumeInEveryNode return false.
     */
    private boolean topic;
    /**
     * Wait passed to consumer.receive, in milliseconds as JMS defines it, and never greater than
     * timeout.
     */
    private final long localTimeout;

    /**
     * Shared by every redelivered message, so counts kept by the handler survive across polls.
     */
    private RedeliveryHandler redeliveryHandler;

    /**
     * Order matters here: timeout must be read before resolveReceiveTimeout runs, because that
     * method uses it as both default and cap. The time unit is set before the frequency, so a
     * pollingFrequency of 500 means 500 ms.
     */
    public TransactedPollingJmsMessageReceiver(Connector connector,
        FlowConstruct flowConstruct,
        InboundEndpoint endpoint)
        throws CreateException
    {
        super(connector, flowConstruct, endpoint);
        jmsConnector = (JmsConnector) connector;
        setTimeUnit(DEFAULT_JMS_POLL_TIMEUNIT);
        setFrequency(resolvePollingFrequency());
        timeout = endpoint.getTransactionConfig().getTimeout();
        topic = jmsConnector.getTopicResolver().isTopic(this.getEndpoint());
        setUseMultipleTransactedReceivers(!topic);
        setReceiveMessagesInTransaction(true);
        this.localTimeout = resolveReceiveTimeout();
    }

    @Override
    public void poll() throws Exception
    {
        // getMessages both receives and routes inside the callback; any non-empty list it returns
        // is then handed item by item to processMessage.
        final ExecutionTemplate<MuleEvent> processingTemplate = createExecutionTemplate();
        final ExecutionCallback<MuleEvent> processingCallback = new ExecutionCallback<MuleEvent>()
        {
            @Override
            public MuleEvent process() throws Exception
            {
                List messages = getMessages();
                if (null != messages && messages.size() > 0)
                {
                    for (Object message : messages)
                    {
                        processMessage(message);
                    }
                    return null;
                }
                return null;
            }
        };

        try
        {
            processingTemplate.execute(processingCallback);
        }
        catch (MessagingException e)
        {
            // messaging errors are ignored here
        }
        catch (Exception e1)
        {
            // Failures other than messaging errors go to the context-wide exception listener
            // instead of leaving poll.
            getEndpoint().getMuleContext().getExceptionListener().handleException(e1);
        }
    }

    /**
     * Tests the connection by creating one consumer and closing it at once, which shows that the
     * destination and selector are usable; a JMSException becomes a ConnectException.
     */
    @Override
    protected void doConnect() throws Exception
    {
        Session session = null;
        try
        {
            session = jmsConnector.getSession(endpoint);
            Transaction tx = TransactionCoordination.getInstance().getTransaction();

            if (tx != null)
            {
                // keep the session so it is committed or rolled back with the transaction
                registerTransactionListener(session);
            }

            MessageConsumer consumer = createConsumer(session);

            // just ensure that there is not error
            jmsConnector.closeQuietly(consumer);
        }
        catch (JMSException e)
        {
            throw new ConnectException(e, this);
        }
        finally
        {
            if (session != null)
            {
                // With no active transaction the session is closed here; with one, it stays open
                // so the registered listener can commit or roll it back.
                jmsConnector.closeSessionIfNoTransactionActive(session);
            }
        }
    }

    /**
     * Receives at most one message per call and routes it directly rather than through the
     * returned list, which is always null.
     */
    @Override
    protected List<MuleMessage> getMessages() throws Exception
    {
        MessageConsumer consumer;
        Message message = null;
        Transaction tx = TransactionCoordination.getInstance().getTransaction();

        try
        {
            // createConsumer() also opens a session and registers it under the current transaction
            // id, so a non-XA transaction must already be active at this point.
            consumer = createConsumer();
        }
        catch (JMSException e)
        {
            throw new ConnectException(e, this);
        }
        try
        {
            // Blocks for up to localTimeout milliseconds and yields null if nothing arrives.
            message = consumer.receive(localTimeout);
        }
        catch (JMSException e)
        {
            // A receive failure closes the consumer; it is rethrown only while connected,
            // otherwise message stays null and the empty-poll path below runs.
            jmsConnector.getJmsSupport().closeConsumerIfNeeded(consumer);
            if (isConnected())
            {
                throw e;
            }
        }

        // Nothing arrived: marking the transaction rollback-only keeps the empty transaction from
        // committing, and the consumer is closed before returning.
        if (message == null)
        {
            if (tx != null)
            {
                tx.setRollbackOnly();
            }
            jmsConnector.getJmsSupport().closeConsumerIfNeeded(consumer);
            return null;
        }
        
        // Looks up the session registered for this transaction, so preprocessing uses the same
        // session that will later be committed or rolled back.
        Session session = pollingContext.get(tx.getId()).session;
        message = jmsConnector.preProcessMessage(message, session);
        
        if (logger.isDebugEnabled())
        {
            logger.debug("Message received it is of type: " + ClassUtils.getSimpleName(message.getClass()));
            if (message.getJMSDestination() != null)
            {
                logger.debug("Message received on " + message.getJMSDestination() + " ("
                             + message.getJMSDestination().getClass().getName() + ")");
            }
            else
            {
                logger.debug("Message received on unknown destination");
            }
            logger.debug("Message CorrelationId is: " + message.getJMSCorrelationID());
            logger.debug("Jms Message Id is: " + message.getJMSMessageID());
        }

        // Redelivered messages go through the one shared handler before routing, so its counts
        // carry over from earlier polls.
        if (message.getJMSRedelivered())
        {
            if (logger.isDebugEnabled())
            {
                logger.debug("Message with correlationId: " + message.getJMSCorrelationID()
                             + " is redelivered. handing off to Redelivery Handler");
            }
            // One redelivery handler is shared by all redelivered messages before they are
            // routed.
            getRedeliveryHandler().handleRedelivery(message, getEndpoint(), flowConstruct);
        }

        // The JMS message is wrapped as a MuleMessage and routed on this thread, inside the
        // polling transaction.
        MuleMessage routeMessage = createMuleMessage(message);
        // Route it
        routeMessage(routeMessage);

        // Only the consumer is closed after routing; the session stays open until the transaction
        // ends.
        jmsConnector.getJmsSupport().closeConsumerIfNeeded(consumer);
        return null;
    }

    /**
     * Created lazily on the first redelivery; synchronized so that concurrent polling threads
     * share one handler rather than each building its own.
     */
    private synchronized RedeliveryHandler getRedeliveryHandler() throws Exception
    {
        if (redeliveryHandler == null)
        {
            redeliveryHandler = jmsConnector.getRedeliveryHandlerFactory().create();
            redeliveryHandler.setConnector(jmsConnector);
        }
        return redeliveryHandler;
    }

    /**
     * Reads the pollingFrequency endpoint property, defaulting to 100; it is read in milliseconds
     * because the constructor sets the time unit first.
     */
    private long resolvePollingFrequency()
    {
        return MapUtils.getLongValue(endpoint.getProperties(), "pollingFrequency", DEFAULT_JMS_POLL_FREQUENCY);
    }

    /**
     * Uses xaPollingTimeout when set, otherwise timeout, capped at timeout: with timeout 30000, an
     * xaPollingTimeout of 60000 gives 30000 plus a warning, while 5000 stays 5000.
     */
    private long resolveReceiveTimeout()
    {
        long localTimeout = MapUtils.getLongValue(endpoint.getProperties(), "xaPollingTimeout", timeout);

        if (localTimeout > timeout)
        {
            logger.warn(String.format(
                "Transaction timeout ('%s') must be greater than the timeout used for polling messages ('%s'). Using transaction timeout",
                localTimeout, timeout));
            localTimeout = timeout;
        }

        if (logger.isDebugEnabled())
        {
            logger.debug(String.format("Consumer is receiving in '%s' ith timeout '%d'", this, localTimeout));
        }
        return localTimeout;
    }

    /**
     * Opens a session for the endpoint and binds it to the current transaction before creating the
     * consumer; throws IllegalStateException when there is no transaction or the transaction is
     * XA.
     */
    protected MessageConsumer createConsumer()
        throws JMSException, TransactionException, NotificationException
    {
        Session session = jmsConnector.getSession(endpoint);
        registerTransactionListener(session);
        return createConsumer(session);
    }

    /**
     * Builds the destination, selector and durable name from the endpoint and creates the consumer
     * on the given session; topic is worked out again here rather than read from the field.
     */
    protected MessageConsumer createConsumer(Session session) throws JMSException
    {
        JmsSupport jmsSupport = jmsConnector.getJmsSupport();

        boolean topic = jmsConnector.getTopicResolver().isTopic(endpoint);

        Destination dest = jmsSupport.createDestination(session, endpoint);
        String selector = getSelector();
        String durableName = getDurableName(topic);

        MessageConsumer consumer = jmsSupport.createConsumer(session, dest, selector,
            jmsConnector.isNoLocal(), durableName, topic, endpoint);

        if (logger.isDebugEnabled())
        {
            logger.debug(MessageFormat.format("Created consumer for Session: {0} in Thread: {1}", session,
                Thread.currentThread()));
        }

        return consumer;
    }

    /**
     * Binds the session to the current non-XA transaction: it stores a context under the
     * transaction id, refuses a second binding for the same id, then registers a listener
     * subscribed to that id.
     */
    private void registerTransactionListener(Session session) throws NotificationException
    {
        final Transaction tx = TransactionCoordination.getInstance().getTransaction();

        if (tx == null)
        {
            throw new IllegalStateException("This receiver is transactional, but there is no transaction available");
        }

        if (tx.isXA())
        {
            throw new IllegalStateException("This receiver is intended only for non-XA transactional usage.");
        }

        String pollingTxId = tx.getId();

        final JmsPollingThreadContext context = new JmsPollingThreadContext(session, pollingTxId);

        JmsPollingThreadContext previous = this.pollingContext.get(pollingTxId);

        // An existing entry means a session is already bound to this transaction id; throwing
        // stops that context from being replaced and its session from being orphaned.
        if (null != previous)
        {
            throw new MuleRuntimeException(
                MessageFactory.createStaticMessage("Possible concurrency issue - attempt to overwrite an existing JMS polling thread context"));
        }
        
        this.pollingContext.put(pollingTxId, context);

        // The listener is subscribed by transaction id and also compares ids itself before acting.
        getEndpoint().getMuleContext().registerListener(
            new TransactionNotificationListener<TransactionNotification>()
            {
                @Override
                public void onNotification(TransactionNotification txNotification)
                {
                    int txAction = txNotification.getAction();
                    String txId = txNotification.getTransactionStringId();
                    // Only commit and rollback notifications matter; every other transaction
                    // action is ignored.
                    if (txAction == TransactionNotification.TRANSACTION_COMMITTED
                        || txAction == TransactionNotification.TRANSACTION_ROLLEDBACK)
                    {
                        if (txId.equals(tx.getId()))
                        {
                            try
                            {
                                if (txAction == TransactionNotification.TRANSACTION_COMMITTED)
                                {
                                    if (logger.isDebugEnabled())
                                    {
                                        logger.debug(MessageFormat.format("Committing {0} in Thread: {1}, TX: {2}",
                                            session, Thread.currentThread(), tx));
                                    }
                                    session.commit();
                                }
                                else
                                {
                                    if (logger.isDebugEnabled())
                                    {
                                        logger.debug(MessageFormat.format("Rolling back {0} in Thread: {1}, TX: {2}",
                                            session, Thread.currentThread(), tx));
                                    }
                                    session.rollback();
                                }
                            }
                            catch (JMSException e)
                            {
                                logger.warn("Error in TX notification handler.", e);
                            }
                            finally
                            {
                                // Runs after a commit, a rollback or a JMS failure alike: the
                                // listener removes itself and the context closes the session and
                                // drops its map entry, so each listener acts at most once.
                                getEndpoint().getMuleContext().unregisterListener(this);
                                context.cleanup();
                            }
                        }
                    }
                }
            }, tx.getId());
    }

    /**
     * The endpoint's durable property overrides the connector setting. A durable topic with no
     * durableName gets one built from the connector name and address: connector jmsConn on address
     * orders gives mule.jmsConn.orders. Any other case returns durableName as configured, which
     * may be null.
     */
    private String getDurableName(boolean topic)
    {
        // Is this consumer durable
        String tempDurable = (String) endpoint.getProperties().get("durable");

        boolean durable = jmsConnector.isDurable();
        if (tempDurable != null)
        {
            durable = Boolean.valueOf(tempDurable);
        }
        String durableName = (String) endpoint.getProperties().get("durableName");
        if (durableName == null && durable && topic)
        {
            durableName = "mule." + connector.getName() + "."
                          + endpoint.getEndpointURI().getAddress();
            logger.debug("Jms Connector for this receiver is durable but no durable name has been specified. Defaulting to: "
                         + durableName);
        }
        return durableName;
    }

    private String getSelector()
    {
        // Are we using Selectors?
        String selector = null;
        Filter filter = endpoint.getFilter();

        // A JmsSelectorFilter on the endpoint takes precedence; otherwise the selector endpoint
        // property is used, and null means no selector.
        if (filter != null && filter instanceof JmsSelectorFilter)
        {
            selector = ((JmsSelectorFilter) filter).getExpression();
        }
        else if (endpoint.getProperties() != null)
        {
            selector = (String) endpoint.getProperties().get("selector");
        }
        return selector;
    }

    /**
     * Called by poll for each item getMessages returns; this implementation does nothing with the
     * item and returns null.
     */
    protected MuleEvent processMessage(Object message) throws Exception
    {
        return null;
    }

    /**
     * Holds the session bound to one transaction id until that transaction ends.
     */
    protected class JmsPollingThreadContext
    {
        private Session session;
        private String txId;

        public JmsPollingThreadContext(Session session, String txId)
        {
            this.session = session;
            this.txId = txId;
        }

        /**
         * Repeat calls do nothing once session is null. A close that fails quietly still lets the
         * map entry be removed.
         */
        public void cleanup()
        {
            if (this.session != null)
            {
                Log log = TransactedPollingJmsMessageReceiver.this.logger;
                if (log.isDebugEnabled())
                {
                    log.debug(MessageFormat.format("Context cleanup. Session: {0} in Thread: {1}", this.session,
                        Thread.currentThread()));
                }

                TransactedPollingJmsMessageReceiver.this.jmsConnector.closeQuietly(this.session);
                this.session = null;
                TransactedPollingJmsMessageReceiver.this.pollingContext.remove(this.txId);
            }
        }
    }

    /**
     * Queue endpoints are consumed on every node; topic endpoints return false.
     */
    public boolean shouldConsumeInEveryNode()
    {
        return !topic;
    }
}
