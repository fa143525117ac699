// Stand-in for the older-generation host's org.mule.api.lifecycle.Stoppable: called members only.
package org.mule.api.lifecycle;

import org.mule.api.MuleException;

public interface Stoppable {
    void stop() throws MuleException;
}
