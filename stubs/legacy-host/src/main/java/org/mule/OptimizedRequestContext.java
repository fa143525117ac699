// Stand-in for the older-generation host's org.mule.OptimizedRequestContext: called members only.
package org.mule;

import org.mule.api.MuleEvent;

public class OptimizedRequestContext {
    public static MuleEvent unsafeSetEvent(MuleEvent event) { RequestContext.CURRENT.set(event); return event; }
}
