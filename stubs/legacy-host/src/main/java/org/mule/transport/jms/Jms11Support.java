// Stand-in for the host JMS transport's org.mule.transport.jms.Jms11Support: the JMS 1.1 calls. The destination is
// the endpoint's address (a queue, or a topic for "topic:NAME").
package org.mule.transport.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.Topic;

import org.mule.api.endpoint.ImmutableEndpoint;

public class Jms11Support implements JmsSupport {
    protected final JmsConnector connector;

    public Jms11Support(JmsConnector connector) {
        this.connector = connector;
    }

    public Destination createDestination(Session session, ImmutableEndpoint endpoint) throws JMSException {
        String address = endpoint.getEndpointURI().getAddress();
        return connector.getTopicResolver().isTopic(endpoint) ? session.createTopic(address.substring("topic:".length())) : session.createQueue(address);
    }

    public MessageConsumer createConsumer(Session session, Destination destination, String messageSelector, boolean noLocal, String durableName, boolean topic, ImmutableEndpoint endpoint) throws JMSException {
        if (topic && durableName != null) {
            return session.createDurableSubscriber((Topic) destination, durableName, messageSelector, noLocal);
        }
        return session.createConsumer(destination, messageSelector, noLocal);
    }

    public MessageConsumer createConsumer(Session session, Destination destination, boolean topic, ImmutableEndpoint endpoint) throws JMSException {
        return createConsumer(session, destination, null, false, null, topic, endpoint);
    }

    public void send(MessageProducer producer, Message message, Destination dest, boolean persistent, int priority, long ttl, boolean topic, ImmutableEndpoint endpoint) throws JMSException {
        producer.send(dest, message, persistent ? javax.jms.DeliveryMode.PERSISTENT : javax.jms.DeliveryMode.NON_PERSISTENT, priority, ttl);
    }

    public void send(MessageProducer producer, Message message, boolean persistent, int priority, long ttl, boolean topic, ImmutableEndpoint endpoint) throws JMSException {
        producer.send(message, persistent ? javax.jms.DeliveryMode.PERSISTENT : javax.jms.DeliveryMode.NON_PERSISTENT, priority, ttl);
    }

    public void closeConsumerIfNeeded(MessageConsumer consumer) {
        connector.closeQuietly(consumer);
    }
}
