// Stand-in for the older-generation host's org.mule.module.launcher.DeploymentService: called members only.
package org.mule.module.launcher;

import java.util.List;
import org.mule.module.launcher.application.Application;

public interface DeploymentService extends DeploymentListenerManager {
    List<Application> getApplications();
    Application findApplication(String appName);
}
