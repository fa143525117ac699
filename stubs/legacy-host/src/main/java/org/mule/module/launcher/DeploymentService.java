// Stand-in for the older-generation host's org.mule.module.launcher.DeploymentService: called members only.
package org.mule.module.launcher;

public interface DeploymentService extends DeploymentListenerManager {
}
