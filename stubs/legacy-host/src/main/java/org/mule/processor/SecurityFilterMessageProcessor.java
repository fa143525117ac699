// Stand-in for the older-generation host's org.mule.processor.SecurityFilterMessageProcessor: runs a security filter
// on the event, then passes it on.
package org.mule.processor;

import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.security.SecurityFilter;

public class SecurityFilterMessageProcessor implements MessageProcessor {
    private final SecurityFilter filter;

    public SecurityFilterMessageProcessor(SecurityFilter filter) { this.filter = filter; }

    public MuleEvent process(MuleEvent event) throws MuleException {
        filter.doFilter(event);
        return event;
    }
}
