// Stand-in for the host JMS transport's org.mule.transport.jms.JmsConnector: one connection from the connection
// factory, started on connect(); getSession gives a transacted session while a transaction is bound to the thread,
// else an auto-acknowledging one.
package org.mule.transport.jms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.mule.api.MuleContext;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.transaction.TransactionCoordination;
import org.mule.transport.AbstractConnector;
import org.mule.transport.jms.redelivery.RedeliveryHandler;
import org.mule.transport.jms.redelivery.RedeliveryHandlerFactory;

public class JmsConnector extends AbstractConnector {
    private ConnectionFactory connectionFactory;
    private Connection connection;
    private JmsSupport jmsSupport;
    private final JmsTopicResolver topicResolver = new JmsTopicResolver();
    private boolean noLocal;
    private boolean durable;
    /**
     * The default handler here ignores every redelivery, unlike Mule's default, which counts
     * redeliveries and fails a message once it passes the connector's redelivery limit.
     */
    private RedeliveryHandlerFactory redeliveryHandlerFactory = () -> new RedeliveryHandler() {
        public void setConnector(JmsConnector connector) { }

        public void handleRedelivery(Message message, ImmutableEndpoint endpoint, org.mule.api.construct.FlowConstruct flow) { }
    };

    public JmsConnector(MuleContext context) {
        super(context);
    }

    public String getProtocol() { return "jms"; }

    protected JmsSupport createJmsSupport() {
        return new Jms11Support(this);
    }

    public void connect() throws JMSException {
        jmsSupport = createJmsSupport();
        connection = connectionFactory.createConnection();
        connection.start();
    }

    public void disconnect() throws JMSException {
        connection.close();
    }

    public Session getSession(ImmutableEndpoint endpoint) throws JMSException {
        boolean transacted = TransactionCoordination.getInstance().getTransaction() != null;
        return connection.createSession(transacted, transacted ? Session.SESSION_TRANSACTED : Session.AUTO_ACKNOWLEDGE);
    }

    public void closeSessionIfNoTransactionActive(Session session) {
        if (TransactionCoordination.getInstance().getTransaction() == null) {
            closeQuietly(session);
        }
    }

    public Message preProcessMessage(Message message, Session session) throws Exception {
        return message;
    }

    public void closeQuietly(Session session) {
        try { if (session != null) session.close(); } catch (JMSException e) { logger.debug("Failed to close session", e); }
    }

    public void closeQuietly(MessageConsumer consumer) {
        try { if (consumer != null) consumer.close(); } catch (JMSException e) { logger.debug("Failed to close consumer", e); }
    }

    public void closeQuietly(MessageProducer producer) {
        try { if (producer != null) producer.close(); } catch (JMSException e) { logger.debug("Failed to close producer", e); }
    }

    public JmsSupport getJmsSupport() { return jmsSupport; }
    public JmsTopicResolver getTopicResolver() { return topicResolver; }
    public ConnectionFactory getConnectionFactory() { return connectionFactory; }
    public void setConnectionFactory(ConnectionFactory connectionFactory) { this.connectionFactory = connectionFactory; }
    public boolean isNoLocal() { return noLocal; }
    public void setNoLocal(boolean noLocal) { this.noLocal = noLocal; }
    public boolean isDurable() { return durable; }
    public void setDurable(boolean durable) { this.durable = durable; }
    public RedeliveryHandlerFactory getRedeliveryHandlerFactory() { return redeliveryHandlerFactory; }
    public void setRedeliveryHandlerFactory(RedeliveryHandlerFactory factory) { this.redeliveryHandlerFactory = factory; }
}
