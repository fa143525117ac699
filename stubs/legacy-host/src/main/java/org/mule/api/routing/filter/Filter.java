// Stand-in for the older-generation host's org.mule.api.routing.filter.Filter: called members only.
package org.mule.api.routing.filter;

import org.mule.api.MuleMessage;

public interface Filter {
    boolean accept(MuleMessage message);
}
