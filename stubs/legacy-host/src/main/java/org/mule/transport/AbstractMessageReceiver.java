// Stand-in for the older-generation host's org.mule.transport.AbstractMessageReceiver: called members only.
package org.mule.transport;

import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.RequestContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.execution.ExecutionTemplate;
import org.mule.api.lifecycle.CreateException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.Connector;

/**
 * Receives messages for an inbound endpoint and routes them to the flow (the processor listening on the
 * endpoint). connect/start/stop/dispose run the transport's doX methods.
 */
public abstract class AbstractMessageReceiver {
    protected final Connector connector;
    protected final FlowConstruct flowConstruct;
    protected final InboundEndpoint endpoint;
    private MessageProcessor listener;

    public AbstractMessageReceiver(Connector connector, FlowConstruct flowConstruct, InboundEndpoint endpoint) throws CreateException {
        this.connector = connector;
        this.flowConstruct = flowConstruct;
        this.endpoint = endpoint;
    }

    public InboundEndpoint getEndpoint() { return endpoint; }

    public Connector getConnector() { return connector; }

    public FlowConstruct getFlowConstruct() { return flowConstruct; }

    public void setListener(MessageProcessor listener) { this.listener = listener; }

    public void connect() throws Exception { doConnect(); }

    public void start() throws MuleException { doStart(); }

    public void stop() throws MuleException { doStop(); }

    public void disconnect() throws Exception { doDisconnect(); }

    public void dispose() { doDispose(); }

    protected MuleMessage createMuleMessage(Object payload, String encoding) throws MuleException {
        return new DefaultMuleMessage(payload, connector.getMuleContext());
    }

    /** Runs the callback (the host would wrap it in the endpoint's transaction and error handling). */
    protected ExecutionTemplate<MuleEvent> createExecutionTemplate() {
        return callback -> callback.process();
    }

    /** Hands the message to the flow; returns the flow's result. */
    public MuleEvent routeMessage(MuleMessage message) throws MuleException {
        MessageProcessor target = listener != null ? listener : endpointListener();
        MuleEvent event = new DefaultMuleEvent(message, connector.getMuleContext(), flowConstruct, null,
            endpoint.getEndpointURI().getUri(), null, null, false);
        MuleEvent previous = RequestContext.getEvent();
        RequestContext.setEvent(event);
        try {
            return target.process(event);
        } finally {
            RequestContext.setEvent(previous);
        }
    }

    private MessageProcessor endpointListener() {
        try {
            return (MessageProcessor) endpoint.getClass().getMethod("getListener").invoke(endpoint);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No listener on endpoint " + endpoint.getName(), e);
        }
    }

    protected abstract void doConnect() throws Exception;
    protected abstract void doDisconnect() throws Exception;
    protected abstract void doStart() throws MuleException;
    protected abstract void doStop() throws MuleException;
    protected abstract void doDispose();
}
