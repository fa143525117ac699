// Stand-in for the host test kit's controller of a runtime distribution folder: hands start/stop
// to the OS controller, copies artifacts into and out of its apps folder and reads deployment state
// from the anchor files the runtime writes.
package org.mule.test.infrastructure.process;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class Controller {

  protected final AbstractOSController osSpecificController;
  protected final String muleHome;
  protected final File serverPluginsDir;
  private final File appsDir;
  private final Map<String, String> deployedArtifacts = new HashMap<>();

  public Controller(AbstractOSController osSpecificController, String muleHome) {
    this.osSpecificController = osSpecificController;
    this.muleHome = muleHome;
    this.serverPluginsDir = new File(muleHome, "server-plugins");
    this.appsDir = new File(muleHome, "apps");
  }

  public int getProcessId() {
    return osSpecificController.getProcessId();
  }

  /** Copies an application archive or folder into the apps folder, where the runtime picks it up. */
  public void deploy(String path) {
    File artifact = new File(path);
    try {
      if (artifact.isDirectory()) {
        FileUtils.copyDirectoryToDirectory(artifact, appsDir);
      } else {
        FileUtils.copyFileToDirectory(artifact, appsDir);
      }
    } catch (IOException e) {
      throw new MuleControllerException("Could not deploy [" + path + "] to [" + appsDir + "]", e);
    }
    deployedArtifacts.put(FilenameUtils.getBaseName(artifact.getName()), path);
  }

  /** Removes the application's folder, archive and anchor file. */
  public void undeploy(String appName) {
    FileUtils.deleteQuietly(new File(appsDir, appName + "-anchor.txt"));
    FileUtils.deleteQuietly(new File(appsDir, appName));
    FileUtils.deleteQuietly(new File(appsDir, appName + ".jar"));
  }

  public void undeployAll() {
    File[] apps = appsDir.listFiles();
    if (apps != null) {
      for (File app : apps) {
        FileUtils.deleteQuietly(app);
      }
    }
  }

  /** Deploys again the archive the application was deployed from. */
  public void redeploy(String appName) {
    String path = deployedArtifacts.get(appName);
    if (path == null) {
      throw new MuleControllerException("Application [" + appName + "] was not deployed through this controller");
    }
    undeploy(appName);
    deploy(path);
  }

  public File getLog() {
    return new File(muleHome, "logs/mule_ee.log");
  }

  public void installLicense(String path) {
    int exitCode = osSpecificController.runSync("-installLicense", path);
    if (exitCode != 0) {
      throw new MuleControllerException("Could not install license [" + path + "]. Exit code: " + exitCode);
    }
  }

  public File getRuntimeInternalRepository() {
    return new File(muleHome, "repository");
  }

  public File getArtifactInternalRepository(String artifactName) {
    return new File(new File(appsDir, artifactName), "repository");
  }

  public void start(String... args) {
    osSpecificController.start(args);
  }

  public int stop(String... args) {
    return osSpecificController.stop(args);
  }

  public void restart(String... args) {
    osSpecificController.restart(args);
  }

  public int status(String... args) {
    return osSpecificController.status(args);
  }

  protected boolean isDeployed(String appName) {
    return new File(muleHome, "apps/" + appName + "-anchor.txt").exists();
  }

  protected boolean isDomainDeployed(String domainName) {
    return new File(muleHome, "domains/" + domainName + "-anchor.txt").exists();
  }
}
