// Stand-in for the older-generation host's org.mule.api.MuleEvent: called members only.
package org.mule.api;

import java.net.URI;
import java.util.Set;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.transport.ReplyToHandler;

public interface MuleEvent extends java.io.Serializable {
    MuleMessage getMessage();
    String getEncoding();
    URI getMessageSourceURI();
    MuleContext getMuleContext();
    ReplyToHandler getReplyToHandler();
    Object getReplyToDestination();
    MuleSession getSession();
    FlowConstruct getFlowConstruct();
    <T> T getSessionVariable(String name);
    Set<String> getSessionVariableNames();
    boolean isAllowNonBlocking();
    String getId();
    default byte[] getMessageAsBytes() throws MuleException {
        try {
            return getMessage().getPayloadAsBytes();
        } catch (MuleException e) {
            throw e;
        } catch (Exception e) {
            throw new DefaultMuleException(e);
        }
    }
    default String getMessageAsString() throws MuleException {
        try {
            return new String(getMessageAsBytes(), getEncoding());
        } catch (java.io.UnsupportedEncodingException e) {
            throw new DefaultMuleException(e);
        }
    }
}
