// Stand-in for the older-generation host's org.mule.api.MuleMessage: called members only.
package org.mule.api;

import java.util.Set;
import org.mule.api.transport.PropertyScope;

public interface MuleMessage {
    Object getPayload();
    void setPayload(Object payload);
    byte[] getPayloadAsBytes() throws Exception;
    <T> T getInboundProperty(String name);
    Set<String> getInboundPropertyNames();
    <T> T getInvocationProperty(String name);
    void setInvocationProperty(String name, Object value);
    <T> T getOutboundProperty(String name);
    void setOutboundProperty(String name, Object value);
    Object getProperty(String name, PropertyScope scope);
    void setProperty(String name, Object value, PropertyScope scope);
    Object removeProperty(String name, PropertyScope scope);
    String getUniqueId();
    String getEncoding();
    void setEncoding(String encoding);
    ExceptionPayload getExceptionPayload();
    void setExceptionPayload(ExceptionPayload exceptionPayload);
}
