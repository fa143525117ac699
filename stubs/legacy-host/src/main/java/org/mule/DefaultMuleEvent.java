// Stand-in for the older-generation host's org.mule.DefaultMuleEvent: called members only.
package org.mule;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.MuleSession;
import org.mule.api.ThreadSafeAccess;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.transport.ReplyToHandler;

/** An event: a message with its session, flow, reply-to handler and source. */
public class DefaultMuleEvent implements MuleEvent, ThreadSafeAccess, java.io.Serializable {
    private final MuleMessage message;
    private final transient MuleContext muleContext;
    private final MuleSession session;
    private final transient FlowConstruct flowConstruct;
    private final transient ReplyToHandler replyToHandler;
    private final Object replyToDestination;
    private final URI messageSourceURI;
    private final boolean allowNonBlocking;
    /**
     * Every constructor draws a fresh id here, copies included; the host's event copies keep the
     * id of the event they were made from.
     */
    private final String id = java.util.UUID.randomUUID().toString();

    public DefaultMuleEvent(MuleMessage message, MuleContext muleContext, FlowConstruct flowConstruct, MuleSession session,
                            URI messageSourceURI, ReplyToHandler replyToHandler, Object replyToDestination, boolean allowNonBlocking) {
        this.message = message; this.muleContext = muleContext; this.flowConstruct = flowConstruct;
        this.session = session == null ? new SimpleSession() : session; this.messageSourceURI = messageSourceURI;
        this.replyToHandler = replyToHandler; this.replyToDestination = replyToDestination; this.allowNonBlocking = allowNonBlocking;
    }
    /** A copy of the event with another reply-to handler. */
    public DefaultMuleEvent(MuleEvent event, ReplyToHandler replyToHandler) {
        this(event.getMessage(), event.getMuleContext(), event.getFlowConstruct(), event.getSession(), event.getMessageSourceURI(),
             replyToHandler, event.getReplyToDestination(), event.isAllowNonBlocking() && replyToHandler != null);
    }
    /** Another message in the same event. */
    public DefaultMuleEvent(MuleMessage message, MuleEvent event) {
        this(message, event.getMuleContext(), event.getFlowConstruct(), event.getSession(), event.getMessageSourceURI(),
             event.getReplyToHandler(), event.getReplyToDestination(), event.isAllowNonBlocking());
    }
    /** Another message and session in the same event. */
    public DefaultMuleEvent(MuleMessage message, MuleEvent event, MuleSession session) {
        this(message, event.getMuleContext(), event.getFlowConstruct(), session, event.getMessageSourceURI(),
             event.getReplyToHandler(), event.getReplyToDestination(), event.isAllowNonBlocking());
    }
    public MuleMessage getMessage() { return message; }
    public String getEncoding() { return message.getEncoding(); }
    public URI getMessageSourceURI() { return messageSourceURI; }
    public MuleContext getMuleContext() { return muleContext; }
    public ReplyToHandler getReplyToHandler() { return replyToHandler; }
    public Object getReplyToDestination() { return replyToDestination; }
    public MuleSession getSession() { return session; }
    public FlowConstruct getFlowConstruct() { return flowConstruct; }
    public <T> T getSessionVariable(String name) { return session.getProperty(name); }
    public void setSessionVariable(String name, Object value) { session.setProperty(name, value); }
    public Set<String> getSessionVariableNames() { return session.getPropertyNamesAsSet(); }
    public boolean isAllowNonBlocking() { return allowNonBlocking; }
    public String getId() { return id; }
    public void resetAccessControl() { if (message instanceof ThreadSafeAccess) ((ThreadSafeAccess) message).resetAccessControl(); }
    /**
     * The copy shares the same message object in this stub; the host's event gives the copy a
     * thread copy of the message.
     */
    public ThreadSafeAccess newThreadCopy() { return new DefaultMuleEvent(message, this); }

    /** Session variables in a map. */
    public static class SimpleSession implements MuleSession, java.io.Serializable {
        private final Map<String, Object> properties = new HashMap<>();
        @SuppressWarnings("unchecked") public <T> T getProperty(String name) { return (T) properties.get(name); }
        public void setProperty(String name, Object value) { properties.put(name, value); }
        public Set<String> getPropertyNamesAsSet() { return properties.keySet(); }
    }
}
