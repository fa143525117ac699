package com.garletia.mule.legacy.example;

import com.garletia.mule.legacy.TestHost;
import com.garletia.mule.transport.jms.EeJmsMessageDispatcherFactory;
import com.garletia.mule.transport.jms.TransactedPollingJmsMessageReceiver;

import java.util.List;

import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.mule.DefaultMuleContext;
import org.mule.api.MuleContext;
import org.mule.api.processor.MessageProcessor;
import org.mule.endpoint.DefaultEndpoint;
import org.mule.transport.jms.JmsConnector;

/**
 * The JMS transport's part of the host, on an embedded ActiveMQ broker (vm://, in this JVM): the EE dispatcher sends
 * each argument to a queue, then the transacted polling receiver polls until the queue is empty, each message in its
 * own transaction. A message equal to FAIL-ONCE fails the first time it is routed: its transaction is rolled back and
 * the message comes again (redelivered).
 * Arguments: QUEUE FAIL-ONCE MESSAGE...
 */
public class JmsExample
{
    public static void main(String[] args) throws Exception
    {
        DefaultMuleContext context = TestHost.context("jms-example");
        JmsConnector connector = connector(context, new JmsConnector(context), "jms-example");
        DefaultEndpoint endpoint = endpoint(connector, args[0]);
        // args[0] is the queue and args[1] the fail-once text, so the messages start at index 2.
        for (int i = 2; i < args.length; i++)
        {
            send(endpoint, args[i]);
        }
        final String failOnce = args[1];
        // A one-element array lets the lambda change it. Only the first delivery that matches
        // failOnce fails, even if that text was sent several times.
        final boolean[] failed = {false};
        TransactedPollingJmsMessageReceiver receiver = receiver(connector, endpoint, event -> {
            TextMessage message = (TextMessage) event.getMessage().getPayload();
            String text = text(message);
            if (text.equals(failOnce) && !failed[0])
            {
                failed[0] = true;
                System.out.println("routing " + text + " fails: rolled back");
                // Throwing from the listener rolls back this message's transaction, so the message
                // is delivered again with JMSRedelivered set.
                throw new IllegalStateException("first delivery of " + text);
            }
            System.out.println("received " + text + (redelivered(message) ? " (redelivered)" : ""));
            return event;
        });
        // There are args.length - 2 messages, so this gives four extra polls. For example, 3
        // messages mean 7 polls: 3 deliveries, 1 redelivery and 3 polls of an empty queue.
        for (int polls = 0; polls < args.length + 2; polls++)
        {
            receiver.poll();
        }
        connector.disconnect();
    }

    public static String text(TextMessage message)
    {
        try
        {
            return message.getText();
        }
        catch (javax.jms.JMSException e)
        {
            // JMSException is checked; wrapping it lets text be called inside the listener lambda.
            throw new IllegalStateException(e);
        }
    }

    public static boolean redelivered(TextMessage message)
    {
        try
        {
            return message.getJMSRedelivered();
        }
        catch (javax.jms.JMSException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /** What the host does with a jms:activemq-connector element: the connection factory given, connected. */
    public static JmsConnector connector(MuleContext context, JmsConnector connector, String brokerName) throws Exception
    {
        connector.setConnectionFactory(new ActiveMQConnectionFactory("vm://" + brokerName + "?broker.persistent=false&broker.useJmx=false"));
        connector.initialise();
        connector.connect();
        return connector;
    }

    /** A queue endpoint; the transaction (and so each receive) times out after a second. */
    public static DefaultEndpoint endpoint(JmsConnector connector, String queue)
    {
        DefaultEndpoint endpoint = new DefaultEndpoint(connector, "jms://" + queue, connector.getMuleContext());
        endpoint.setTransactionTimeout(1000);
        return endpoint;
    }

    public static void send(DefaultEndpoint endpoint, String text) throws Exception
    {
        MuleContext context = endpoint.getMuleContext();
        new EeJmsMessageDispatcherFactory().create(endpoint).process(
            TestHost.event(context, text));
    }

    public static TransactedPollingJmsMessageReceiver receiver(JmsConnector connector, DefaultEndpoint endpoint, MessageProcessor listener) throws Exception
    {
        // The flow construct is null; the listener is set and the receiver connected before the
        // first poll.
        TransactedPollingJmsMessageReceiver receiver = new TransactedPollingJmsMessageReceiver(connector, null, endpoint);
        receiver.setListener(listener);
        receiver.connect();
        return receiver;
    }
}
