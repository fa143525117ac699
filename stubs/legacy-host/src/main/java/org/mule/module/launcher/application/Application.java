// Stand-in for the older-generation host's org.mule.module.launcher.application.Application: called members only.
package org.mule.module.launcher.application;

import org.mule.api.MuleContext;

public interface Application {
    String getArtifactName();
    MuleContext getMuleContext();
}
