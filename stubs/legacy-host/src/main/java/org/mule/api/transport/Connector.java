// Stand-in for the older-generation host's org.mule.api.transport.Connector: called members only.
package org.mule.api.transport;

import org.mule.api.MuleContext;

public interface Connector {
    String getName();

    MuleContext getMuleContext();
}
