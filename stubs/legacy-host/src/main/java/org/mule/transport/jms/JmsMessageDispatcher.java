// Stand-in for the host JMS transport's org.mule.transport.jms.JmsMessageDispatcher: sends the payload (a text message
// for a string, else an object message) to the endpoint's destination. Outside a transaction the session is closed
// after the send; inside one it is handed to handleMultiTx.
package org.mule.transport.jms;

import java.io.Serializable;

import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.mule.api.DefaultMuleException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.transport.MessageDispatcher;
import org.mule.transaction.TransactionCoordination;

public class JmsMessageDispatcher implements MessageDispatcher {
    protected final OutboundEndpoint endpoint;
    protected final JmsConnector connector;

    public JmsMessageDispatcher(OutboundEndpoint endpoint) {
        this.endpoint = endpoint;
        this.connector = (JmsConnector) endpoint.getConnector();
    }

    public MuleEvent process(MuleEvent event) throws MuleException {
        try {
            Session session = connector.getSession(endpoint);
            Destination destination = connector.getJmsSupport().createDestination(session, endpoint);
            MessageProducer producer = session.createProducer(destination);
            Object payload = event.getMessage().getPayload();
            Message message = payload instanceof String ? session.createTextMessage((String) payload) : session.createObjectMessage((Serializable) payload);
            connector.getJmsSupport().send(producer, message, destination, true, Message.DEFAULT_PRIORITY, Message.DEFAULT_TIME_TO_LIVE,
                connector.getTopicResolver().isTopic(endpoint), endpoint);
            connector.closeQuietly(producer);
            if (TransactionCoordination.getInstance().getTransaction() != null) {
                handleMultiTx(session);
            } else {
                connector.closeQuietly(session);
            }
            return event;
        } catch (Exception e) {
            throw new DefaultMuleException(e);
        }
    }

    protected void handleMultiTx(Session session) throws Exception {
        session.commit();
        connector.closeQuietly(session);
    }
}
