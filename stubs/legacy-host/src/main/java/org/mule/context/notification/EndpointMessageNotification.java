// Stand-in for the older-generation host's org.mule.context.notification.EndpointMessageNotification: called members only.
package org.mule.context.notification;

import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.endpoint.ImmutableEndpoint;

public class EndpointMessageNotification extends ServerNotification {
    private final transient ImmutableEndpoint endpoint;
    private final transient FlowConstruct flowConstruct;
    public EndpointMessageNotification(MuleMessage message, ImmutableEndpoint endpoint, FlowConstruct flowConstruct, int action) {
        super(message, action);
        this.endpoint = endpoint; this.flowConstruct = flowConstruct;
    }
    @Override public MuleMessage getSource() { return (MuleMessage) super.getSource(); }
    public ImmutableEndpoint getImmutableEndpoint() { return endpoint; }
    public FlowConstruct getFlowConstruct() { return flowConstruct; }
}
