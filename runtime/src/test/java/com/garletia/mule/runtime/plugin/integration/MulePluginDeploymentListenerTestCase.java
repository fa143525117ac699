/*
 * Checks that a server plugin can react to an application deployment while using classes from its
 * own libraries. It zips a plugin whose main class comes from a jar compiled against two other
 * jars, then starts the fake server and deploys an empty application. Finally it expects a
 * deploymentStart.txt marker in the plugin's folder under the server plugins directory.
 */
package com.garletia.mule.runtime.plugin.integration;

import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.module.deployment.impl.internal.builder.ApplicationFileBuilder;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.test.infrastructure.deployment.DeploymentTestUtils;

public class MulePluginDeploymentListenerTestCase extends AbstractMulePluginIntegrationTestCase {

  /**
   * Provides a free port under the name appPort1 for the test.
   */
  @Rule
  public DynamicPort appPort = new DynamicPort("appPort1");

  @Test
  public void usesPluginClassLoaderOnDeploymentListener() throws Exception {
    ServerPluginFileBuilder pluginFileBuilder = new ServerPluginFileBuilder("dummy")
        .withPluginClassName("org.dummy.DummyAgentPlugin2")
        .usingLibraries(foo1_0JarFile.toAbsolutePath())
        .usingLibraries(dummyPlugin1_0JarFile.toAbsolutePath())
        .usingLibraries(dummyPlugin2_1_0JarFile.toAbsolutePath());

    // The plugin is added before start so the server loads it on startup.
    muleServer.addZippedServerPlugin(pluginFileBuilder.getArtifactFile().toFile());

    muleServer.start();

    ApplicationFileBuilder appFileBuilder = new ApplicationFileBuilder("emptyApp").definedBy("empty-config.xml");

    muleServer.deploy(appFileBuilder.getArtifactFile().toUri().toURL(), "app1");

    DeploymentTestUtils.assertFileExists(muleServer.getServerPluginsDir(),
                                         "/dummy-1.0.0-mule-server-plugin/deploymentStart.txt");
  }

}
