// Stand-in for the host JMS transport's org.mule.transport.jms.JmsSupport: called members only.
package org.mule.transport.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.mule.api.endpoint.ImmutableEndpoint;

public interface JmsSupport {
    Destination createDestination(Session session, ImmutableEndpoint endpoint) throws JMSException;

    MessageConsumer createConsumer(Session session, Destination destination, String messageSelector, boolean noLocal, String durableName, boolean topic, ImmutableEndpoint endpoint) throws JMSException;

    MessageConsumer createConsumer(Session session, Destination destination, boolean topic, ImmutableEndpoint endpoint) throws JMSException;

    void send(MessageProducer producer, Message message, Destination dest, boolean persistent, int priority, long ttl, boolean topic, ImmutableEndpoint endpoint) throws JMSException;

    void send(MessageProducer producer, Message message, boolean persistent, int priority, long ttl, boolean topic, ImmutableEndpoint endpoint) throws JMSException;

    void closeConsumerIfNeeded(MessageConsumer consumer);
}
