// Stand-in for the older-generation host's org.mule.api.lifecycle.Startable: called members only.
package org.mule.api.lifecycle;

import org.mule.api.MuleException;

public interface Startable {
    String PHASE_NAME = "start";
    void start() throws MuleException;
}
