// Stand-in for the older-generation host's org.mule.context.notification.MessageProcessorNotification: called members only.
package org.mule.context.notification;

import org.mule.api.MuleEvent;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.processor.MessageProcessor;

public class MessageProcessorNotification extends ServerNotification {
    private final transient MessageProcessor processor;
    public MessageProcessorNotification(MuleEvent event, MessageProcessor processor, int action) {
        super(event, action);
        this.processor = processor;
    }
    @Override public MuleEvent getSource() { return (MuleEvent) super.getSource(); }
    public MessageProcessor getProcessor() { return processor; }
}
