// Stand-in for the older-generation host's org.mule.routing.filters.ConsumableMuleMessageFilter: called members only.
package org.mule.routing.filters;

import java.io.InputStream;
import org.mule.api.MuleMessage;
import org.mule.api.routing.filter.Filter;

/** Accepts messages whose payload can be read more than once (not a stream). */
public class ConsumableMuleMessageFilter implements Filter {
    public boolean accept(MuleMessage message) { return !(message.getPayload() instanceof InputStream); }
}
