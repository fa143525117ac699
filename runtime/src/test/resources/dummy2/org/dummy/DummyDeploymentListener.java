package org.dummy;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.mule.runtime.module.deployment.api.DeploymentListener;

/**
 * Writes deploymentStart.txt into the plugin's folder when an application starts deploying; the content comes from a
 * class of the plugin's dependencies, so it is loaded through the plugin's class loader.
 */
public class DummyDeploymentListener implements DeploymentListener {

  private final File workingDirectory;

  public DummyDeploymentListener(File workingDirectory) {
    this.workingDirectory = workingDirectory;
  }

  public void onDeploymentStart(String artifactName) {
    try {
      // Writes "foobar", which comes from Foo through Dummy and Bar. Files.write truncates, so
      // each deployment replaces the previous content.
      Files.write(new File(workingDirectory, "deploymentStart.txt").toPath(), new Dummy().getName().getBytes());
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
