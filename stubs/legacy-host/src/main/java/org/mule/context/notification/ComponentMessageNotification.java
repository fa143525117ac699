// Stand-in for the older-generation host's org.mule.context.notification.ComponentMessageNotification: called members only.
package org.mule.context.notification;

import org.mule.api.MuleMessage;
import org.mule.api.component.Component;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.ServerNotification;

public class ComponentMessageNotification extends ServerNotification {
    private final transient Component component;
    private final transient FlowConstruct flowConstruct;
    public ComponentMessageNotification(MuleMessage message, Component component, FlowConstruct flowConstruct, int action) {
        super(message, action);
        this.component = component; this.flowConstruct = flowConstruct;
    }
    @Override public MuleMessage getSource() { return (MuleMessage) super.getSource(); }
    public Component getComponent() { return component; }
    public FlowConstruct getFlowConstruct() { return flowConstruct; }
}
