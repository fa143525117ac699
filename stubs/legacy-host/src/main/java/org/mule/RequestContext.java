// Stand-in for the older-generation host's org.mule.RequestContext: called members only.
package org.mule;

import org.mule.api.MuleEvent;

/** The event being processed on this thread. */
public class RequestContext {
    static final ThreadLocal<MuleEvent> CURRENT = new ThreadLocal<>();
    public static MuleEvent getEvent() { return CURRENT.get(); }
    public static MuleEvent setEvent(MuleEvent event) { CURRENT.set(event); return event; }
}
