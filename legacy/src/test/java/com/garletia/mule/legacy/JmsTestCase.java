package com.garletia.mule.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.garletia.mule.legacy.example.JmsExample;
import com.garletia.mule.transport.jms.TransactedPollingJmsMessageReceiver;
import com.garletia.mule.transport.jms.weblogic.EeWeblogicJmsConnector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.Message;
import javax.jms.TextMessage;
import javax.naming.Context;

import org.junit.After;
import org.junit.Test;
import org.mule.DefaultMuleContext;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.endpoint.DefaultEndpoint;
import org.mule.transport.jms.JmsConnector;
import org.mule.transport.jms.redelivery.RedeliveryHandler;

import weblogic.corba.client.spi.ServiceManager;

/**
 * The EE JMS dispatcher and transacted polling receiver on an embedded ActiveMQ broker (vm://, no network).
 */
public class JmsTestCase
{
    private final DefaultMuleContext context = TestHost.context("jms");
    private JmsConnector connector;

    @After
    public void disconnect() throws Exception
    {
        connector.disconnect();
    }

    private List<String> pollAll(TransactedPollingJmsMessageReceiver receiver, List<String> received, int polls) throws Exception
    {
        for (int i = 0; i < polls; i++)
        {
            receiver.poll();
        }
        return received;
    }

    @Test
    public void dispatchedMessagesAreReceivedOnceEachInItsTransaction() throws Exception
    {
        connector = JmsExample.connector(context, new JmsConnector(context), "commit");
        DefaultEndpoint endpoint = JmsExample.endpoint(connector, "orders");
        JmsExample.send(endpoint, "a");
        JmsExample.send(endpoint, "b");
        final List<String> received = new ArrayList<String>();
        TransactedPollingJmsMessageReceiver receiver = JmsExample.receiver(connector, endpoint, event -> {
            received.add(JmsExample.text((TextMessage) event.getMessage().getPayload()));
            return event;
        });
        assertEquals("[a, b]", pollAll(receiver, received, 4).toString());
        // committed: a new receiver finds nothing
        final List<String> again = new ArrayList<String>();
        assertEquals("[]", pollAll(JmsExample.receiver(connector, endpoint, event -> {
            again.add("x");
            return event;
        }), again, 1).toString());
    }

    @Test
    public void failedRoutingRollsBackAndTheMessageIsRedelivered() throws Exception
    {
        connector = JmsExample.connector(context, new JmsConnector(context), "rollback");
        DefaultEndpoint endpoint = JmsExample.endpoint(connector, "orders");
        JmsExample.send(endpoint, "once");
        final List<String> received = new ArrayList<String>();
        TransactedPollingJmsMessageReceiver receiver = JmsExample.receiver(connector, endpoint, event -> {
            TextMessage message = (TextMessage) event.getMessage().getPayload();
            if (received.isEmpty())
            {
                received.add("failed");
                throw new IllegalStateException("first delivery");
            }
            received.add(JmsExample.text(message) + (JmsExample.redelivered(message) ? " redelivered" : ""));
            return event;
        });
        assertEquals("[failed, once redelivered]", pollAll(receiver, received, 3).toString());
    }

    @Test
    public void oneRedeliveryHandlerCountsEveryRedeliveryOfAMessage() throws Exception
    {
        connector = JmsExample.connector(context, new JmsConnector(context), "redelivery");
        // the host's counting handler: each handler counts the redeliveries it has seen of each message
        final List<Integer> counts = new ArrayList<Integer>();
        connector.setRedeliveryHandlerFactory(() -> new RedeliveryHandler()
        {
            private final Map<String, Integer> seen = new HashMap<String, Integer>();

            public void setConnector(JmsConnector connector)
            {
            }

            public void handleRedelivery(Message message, ImmutableEndpoint endpoint, FlowConstruct flow) throws Exception
            {
                seen.merge(message.getJMSMessageID(), 1, Integer::sum);
                counts.add(seen.get(message.getJMSMessageID()));
            }
        });
        DefaultEndpoint endpoint = JmsExample.endpoint(connector, "orders");
        JmsExample.send(endpoint, "twice");
        final List<String> received = new ArrayList<String>();
        TransactedPollingJmsMessageReceiver receiver = JmsExample.receiver(connector, endpoint, event -> {
            if (received.size() < 2)
            {
                received.add("failed");
                throw new IllegalStateException("delivery " + received.size());
            }
            received.add("received");
            return event;
        });
        assertEquals("[failed, failed, received]", pollAll(receiver, received, 3).toString());
        assertEquals("[1, 2]", counts.toString());
    }

    @Test
    public void weblogicConnectorSendsUnderThePushedSubject() throws Exception
    {
        connector = JmsExample.connector(context, new EeWeblogicJmsConnector(context), "weblogic");
        DefaultEndpoint endpoint = JmsExample.endpoint(connector, "secured");
        endpoint.getProperties().put(Context.SECURITY_PRINCIPAL, "weblogic");
        JmsExample.send(endpoint, "hello");
        assertNull("the subject is popped after the send", ServiceManager.getSecurityManager().getCurrentSubject());
        final List<String> received = new ArrayList<String>();
        assertEquals("[hello]", pollAll(JmsExample.receiver(connector, endpoint, event -> {
            received.add(JmsExample.text((TextMessage) event.getMessage().getPayload()));
            return event;
        }), received, 2).toString());
    }
}
