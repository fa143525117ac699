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
}
