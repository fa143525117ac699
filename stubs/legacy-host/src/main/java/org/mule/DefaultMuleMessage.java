// Stand-in for the older-generation host's org.mule.DefaultMuleMessage: called members only.
package org.mule;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.mule.api.MuleContext;
import org.mule.api.ExceptionPayload;
import org.mule.api.MuleMessage;
import org.mule.api.ThreadSafeAccess;
import org.mule.api.transport.PropertyScope;

/** A payload with inbound, invocation and outbound properties. */
public class DefaultMuleMessage implements MuleMessage, ThreadSafeAccess, java.io.Serializable {
    private Object payload;
    private final Map<String, Object> inbound = new HashMap<>();
    private final Map<String, Object> invocation = new HashMap<>();
    private final Map<String, Object> outbound = new HashMap<>();
    private final Map<String, Object> session = new HashMap<>();
    private final String id = java.util.UUID.randomUUID().toString();
    private ExceptionPayload exceptionPayload;
    public DefaultMuleMessage(Object payload, MuleContext muleContext) { this.payload = payload; }
    public DefaultMuleMessage(Object payload, Map<String, Object> inboundProperties, MuleContext muleContext) {
        this.payload = payload;
        if (inboundProperties != null) inbound.putAll(inboundProperties);
    }
    public DefaultMuleMessage(MuleMessage message) {
        this(message.getPayload(), message, null);
    }
    /** A new payload with the properties of the previous message. */
    public DefaultMuleMessage(Object payload, MuleMessage previous, MuleContext muleContext) {
        this.payload = payload;
        // Only the four property maps are carried over, and only from a DefaultMuleMessage; the
        // host's copy also keeps the previous message's id.
        if (previous instanceof DefaultMuleMessage) {
            DefaultMuleMessage m = (DefaultMuleMessage) previous;
            inbound.putAll(m.inbound); invocation.putAll(m.invocation); outbound.putAll(m.outbound); session.putAll(m.session);
        }
    }
    public Object getPayload() { return payload; }
    public void setPayload(Object payload) { this.payload = payload; }
    public byte[] getPayloadAsBytes() throws Exception {
        if (payload instanceof byte[]) return (byte[]) payload;
        if (payload instanceof java.io.InputStream) { payload = ((java.io.InputStream) payload).readAllBytes(); return (byte[]) payload; }
        // Always UTF-8 in this stub, whatever getEncoding returns; the host's message converts
        // using its encoding.
        if (payload instanceof String) return ((String) payload).getBytes(java.nio.charset.StandardCharsets.UTF_8);
        return org.mule.util.SerializationUtils.serialize((java.io.Serializable) payload);
    }
    public Object removeProperty(String name, PropertyScope scope) { return scope(scope).remove(name); }
    private Map<String, Object> scope(PropertyScope scope) {
        if (scope == PropertyScope.INBOUND) return inbound;
        if (scope == PropertyScope.OUTBOUND) return outbound;
        if (scope == PropertyScope.SESSION) return session;
        return invocation;
    }
    @SuppressWarnings("unchecked") public <T> T getInboundProperty(String name) { return (T) inbound.get(name); }
    public Set<String> getInboundPropertyNames() { return inbound.keySet(); }
    @SuppressWarnings("unchecked") public <T> T getInvocationProperty(String name) { return (T) invocation.get(name); }
    public void setInvocationProperty(String name, Object value) { invocation.put(name, value); }
    @SuppressWarnings("unchecked") public <T> T getOutboundProperty(String name) { return (T) outbound.get(name); }
    public void setOutboundProperty(String name, Object value) { outbound.put(name, value); }
    public Object getProperty(String name, PropertyScope scope) { return scope(scope).get(name); }
    public void setProperty(String name, Object value, PropertyScope scope) { scope(scope).put(name, value); }
    public String getUniqueId() { return id; }
    private String encoding;
    public String getEncoding() { return encoding != null ? encoding : System.getProperty("mule.encoding", "UTF-8"); }
    public void setEncoding(String encoding) { this.encoding = encoding; }
    public void setInboundProperty(String name, Object value) { inbound.put(name, value); }
    public ExceptionPayload getExceptionPayload() { return exceptionPayload; }
    public void setExceptionPayload(ExceptionPayload exceptionPayload) { this.exceptionPayload = exceptionPayload; }
    /**
     * Does nothing in this stub; the host's message resets the owner-thread check on writes here.
     */
    public void resetAccessControl() { }
    public ThreadSafeAccess newThreadCopy() { return new DefaultMuleMessage(this); }
    private String mimeType;
    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public String getMimeType() { return mimeType; }
}
