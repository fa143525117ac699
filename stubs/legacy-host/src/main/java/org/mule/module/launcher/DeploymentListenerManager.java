// Stand-in for the older-generation host's org.mule.module.launcher.DeploymentListenerManager: called members only.
package org.mule.module.launcher;

public interface DeploymentListenerManager {
    void addDeploymentListener(DeploymentListener listener);
    void removeDeploymentListener(DeploymentListener listener);
}
