// Stand-in for the older-generation host's org.mule.RequestContext: called members only.
package org.mule;

import org.mule.api.MuleEvent;

/** The event being processed on this thread. */
public class RequestContext {
    static final ThreadLocal<MuleEvent> CURRENT = new ThreadLocal<>();
    public static MuleEvent getEvent() { return CURRENT.get(); }
    /** The current event's context: its message and application. */
    public static org.mule.api.MuleEventContext getEventContext() {
        MuleEvent event = CURRENT.get();
        return event == null ? null : new org.mule.api.MuleEventContext() {
            public org.mule.api.MuleMessage getMessage() { return event.getMessage(); }
            public org.mule.api.MuleContext getMuleContext() { return event.getMuleContext(); }
        };
    }
    public static MuleEvent setEvent(MuleEvent event) { CURRENT.set(event); return event; }
}
