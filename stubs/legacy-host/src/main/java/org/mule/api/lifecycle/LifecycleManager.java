// Stand-in for the older-generation host's org.mule.api.lifecycle.LifecycleManager: called members only.
package org.mule.api.lifecycle;

import org.mule.api.MuleException;

public interface LifecycleManager {
    void fireLifecycle(String phase) throws LifecycleException;
    boolean isPhaseComplete(String phase);
    void applyCompletedPhases(Object object) throws MuleException;
}
