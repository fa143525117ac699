/*
 * Runs a Mule server with the deployment listener plugin added and keeps a
 * DeploymentListenerPluginClient connected to it. On start, the plugin jar is copied into the
 * server plugins directory and a new dynamic socket port is chosen. That port is passed to the
 * server as a -M-D system property, and once the server is up the client opens on the same port.
 * An app or domain counts as deployed only when both the base controller and the client report it.
 * stop and restart close the client before the process goes down.
 */
package com.garletia.mule.test.infrastructure.process;

import com.garletia.mule.test.infrastructure.DeploymentListenerPluginClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.test.infrastructure.process.AbstractOSController;
import org.mule.test.infrastructure.process.Controller;
import org.mule.test.infrastructure.process.MuleControllerException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EeController extends Controller {

  private static final String DEPLOYMENT_LISTENER_PLUGIN_PROPERTY = "mule.deployment.listener.plugin";
  /**
   * Read once when the class loads, so every instance uses the same plugin jar path.
   */
  private static final String DEPLOYMENT_LISTENER_PLUGIN_JAR = System.getProperty(DEPLOYMENT_LISTENER_PLUGIN_PROPERTY);
  public static final String DEPLOYMENT_SERVER_SOCKET_PORT_PROPERTY = "mule.test.deployment.server.socket.port";
  private static final Logger LOGGER = LoggerFactory.getLogger(EeController.class);

  /**
   * This value is replaced on every start, while restart keeps the port that the last start chose.
   */
  private String deploymentServerSocketPort = new DynamicPort("deploymentServerSocketPort").getValue();
  private final File deploymentListenerArtifact;
  private DeploymentListenerPluginClient deploymentClient;

  public EeController(AbstractOSController osSpecificController, String muleHome) {
    super(osSpecificController, muleHome);
    if (StringUtils.isEmpty(DEPLOYMENT_LISTENER_PLUGIN_JAR)) {
      LOGGER.error("You must configure the location for Deployment listener plugin in the system property: "
          + DEPLOYMENT_LISTENER_PLUGIN_PROPERTY);
    }
    deploymentListenerArtifact = new File(DEPLOYMENT_LISTENER_PLUGIN_JAR);
  }

  @Override
  public void start(String... args) {

    // Copied before super.start so the plugin is already in serverPluginsDir when the server
    // boots.
    addServerPlugin(deploymentListenerArtifact);

    deploymentServerSocketPort = new DynamicPort("deploymentServerSocketPort").getValue();
    String[] arguments = addDeploymentServerSocketPortProperty(args);

    super.start(arguments);

    // Started only after super.start, because it connects to the port that was handed to the
    // server in the arguments.
    startDeploymentClient();
  }

  @Override
  public int stop(String... args) {

    // The client is closed before the process is stopped. The null check in stopDeploymentClient
    // covers a stop without an earlier start.
    stopDeploymentClient();
    return super.stop(args);
  }

  @Override
  public void restart(String... args) {

    stopDeploymentClient();

    String[] arguments = addDeploymentServerSocketPortProperty(args);

    super.restart(arguments);

    startDeploymentClient();
  }

  private String[] addDeploymentServerSocketPortProperty(String[] args) {
    List<String> argsList = new ArrayList<>(Arrays.asList(args));
    // With port 5000 this appends "-M-Dmule.test.deployment.server.socket.port=5000" after the
    // caller's arguments. The caller's array is left unchanged.
    argsList.add(String.format("-M-D%s=%s", DEPLOYMENT_SERVER_SOCKET_PORT_PROPERTY, deploymentServerSocketPort));
    String[] arguments = argsList.toArray(new String[] {});
    return arguments;
  }

  public void addServerPlugin(File serverPluginZip) {
    try {
      FileUtils.copyFileToDirectory(serverPluginZip, serverPluginsDir);
    } catch (IOException e) {
      throw new MuleControllerException(
                                        "Could not copy serverPlugin [" + serverPluginZip.getName() + "] to ["
                                            + serverPluginsDir + "]",
                                        e);
    }
  }

  public void removeServerPlugin(File serverPluginZip) {
    // For "plugin.zip", this deletes both the copied zip and a folder named "plugin" under
    // serverPluginsDir.
    boolean fileDeleted = FileUtils.deleteQuietly(new File(serverPluginsDir, serverPluginZip.getName()));
    boolean folderDeleted =
        FileUtils.deleteQuietly(new File(serverPluginsDir, FilenameUtils.getBaseName(serverPluginZip.getName())));

    // Throws only when neither path could be deleted. Removing just the zip or just the expanded
    // folder counts as success.
    if (!(fileDeleted || folderDeleted)) {
      throw new MuleControllerException(
                                        "Could not remove serverPlugin ["
                                            + FilenameUtils.getBaseName(serverPluginZip.getName()) + "] from ["
                                            + serverPluginsDir
                                            + "]");
    }
  }

  @Override
  protected boolean isDeployed(String appName) {
    // Because of short-circuit evaluation, the client is asked only after the base check already
    // reports the app as deployed.
    return super.isDeployed(appName) && isDeployedArtifact(appName, false);
  }

  @Override
  protected boolean isDomainDeployed(String domainName) {
    return super.isDomainDeployed(domainName) && isDeployedArtifact(domainName, true);
  }

  private void startDeploymentClient() {
    try {
      deploymentClient = new DeploymentListenerPluginClient(Integer.parseInt(deploymentServerSocketPort));
      deploymentClient.start();
    } catch (Exception e) {
      // Failures are only logged, so start returns normally even when no client could connect.
      LOGGER.error("Failed to start deployment client", e);
    }
  }

  private void stopDeploymentClient() {
    if (deploymentClient != null) {
      deploymentClient.stop();
    }
  }

  private boolean isDeployedArtifact(String artifactName, boolean domain) {
    boolean isDeployed = false;
    try {
      if (domain) {
        isDeployed = deploymentClient.isDomainDeployed(artifactName);
      } else {
        isDeployed = deploymentClient.isDeployed(artifactName);
      }
    } catch (IOException e) {
      // An IOException from the client is treated as not deployed, and the method returns false.
      LOGGER
          .warn(String.format("Deployment client fails request %s deployment status to %s", domain ? "domain" : "app",
                              artifactName));
    }
    return isDeployed;
  }

}
