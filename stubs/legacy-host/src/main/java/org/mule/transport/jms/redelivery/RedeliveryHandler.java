// Stand-in for the host JMS transport's org.mule.transport.jms.redelivery.RedeliveryHandler: called members only.
package org.mule.transport.jms.redelivery;

import javax.jms.Message;

import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.transport.jms.JmsConnector;

public interface RedeliveryHandler {
    void setConnector(JmsConnector connector);

    void handleRedelivery(Message message, ImmutableEndpoint endpoint, FlowConstruct flow) throws Exception;
}
