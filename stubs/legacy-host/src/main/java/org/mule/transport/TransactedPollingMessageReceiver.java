// Stand-in for the older-generation host's org.mule.transport.TransactedPollingMessageReceiver: a receiver on an
// inbound endpoint whose poll() the host calls at each tick; routeMessage hands a message to the endpoint's listener.
package org.mule.transport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.DefaultMuleEvent;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.lifecycle.CreateException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.Connector;

public abstract class TransactedPollingMessageReceiver {
    protected transient Log logger = LogFactory.getLog(getClass());
    protected final Connector connector;
    protected final FlowConstruct flowConstruct;
    protected final InboundEndpoint endpoint;
    private MessageProcessor listener;

    public TransactedPollingMessageReceiver(Connector connector, FlowConstruct flowConstruct, InboundEndpoint endpoint) throws CreateException {
        this.connector = connector;
        this.flowConstruct = flowConstruct;
        this.endpoint = endpoint;
    }

    public abstract void poll() throws Exception;

    public InboundEndpoint getEndpoint() { return endpoint; }

    public void setListener(MessageProcessor listener) { this.listener = listener; }

    public MuleEvent routeMessage(MuleMessage message) throws MuleException {
        MuleEvent event = new DefaultMuleEvent(message, endpoint.getMuleContext(), flowConstruct, null, null, null, null, false);
        return listener == null ? event : listener.process(event);
    }
}
