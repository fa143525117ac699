// Stand-in for the older-generation host's org.mule.module.launcher.AbstractDeploymentListener: called members only.
package org.mule.module.launcher;

public abstract class AbstractDeploymentListener implements DeploymentListener {
}
