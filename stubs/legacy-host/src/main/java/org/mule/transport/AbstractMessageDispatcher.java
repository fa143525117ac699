// Stand-in for the older-generation host's org.mule.transport.AbstractMessageDispatcher: called members only.
package org.mule.transport;

import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.MessageExchangePattern;
import org.mule.RequestContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.transport.Connector;
import org.mule.api.transport.DispatchException;
import org.mule.api.transport.MessageDispatcher;
import org.mule.config.i18n.MessageFactory;

/** Sends an event through the endpoint: request-response endpoints return the reply as the event's message. */
public abstract class AbstractMessageDispatcher implements MessageDispatcher {
    protected final OutboundEndpoint endpoint;
    protected final Connector connector;
    private boolean connected;

    public AbstractMessageDispatcher(OutboundEndpoint endpoint) {
        this.endpoint = endpoint;
        this.connector = endpoint.getConnector();
    }

    public OutboundEndpoint getEndpoint() { return endpoint; }

    public Connector getConnector() { return connector; }

    public MuleEvent process(MuleEvent event) throws MuleException {
        RequestContext.setEvent(event);
        try {
            if (!connected) {
                doConnect();
                connected = true;
            }
            if (endpoint.getExchangePattern().hasResponse()) {
                MuleMessage reply = doSend(event);
                return reply == null ? null : new DefaultMuleEvent(reply, event);
            }
            doDispatch(event);
            return event;
        } catch (MuleException e) {
            throw e;
        } catch (Exception e) {
            throw new DispatchException(MessageFactory.createStaticMessage("Failed to route event via endpoint " + endpoint.getName()),
                event, endpoint, e);
        }
    }

    protected MuleMessage createMuleMessage(Object payload, String encoding) throws MuleException {
        return new DefaultMuleMessage(payload, endpoint.getMuleContext());
    }

    public void dispose() {
        try {
            if (connected) doDisconnect();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            connected = false;
            doDispose();
        }
    }

    protected abstract void doConnect() throws Exception;
    protected abstract void doDisconnect() throws Exception;
    protected abstract void doDispatch(MuleEvent event) throws Exception;
    protected abstract MuleMessage doSend(MuleEvent event) throws Exception;
    protected abstract void doDispose();
}
