/*
 * Two lifecycle checks that each zip a server plugin, start the fake server and expect a
 * pluginStart.txt marker in the plugin's folder. The first loads a main class from one
 * self-contained library. The second loads a main class whose jar depends on two other jars, which
 * must also be on the plugin's class path.
 */
package com.garletia.mule.runtime.plugin.integration;

import org.junit.Test;
import org.mule.test.infrastructure.deployment.DeploymentTestUtils;

public class MulePluginLifeCycleTestCase extends AbstractMulePluginIntegrationTestCase {

  @Test
  public void usesPluginClassLoader() throws Exception {
    ServerPluginFileBuilder pluginFileBuilder = new ServerPluginFileBuilder("dummy")
        .withPluginClassName("org.dummy.DummyAgentPlugin")
        .usingLibraries(dummyPlugin1_0JarFile.toAbsolutePath());

    muleServer.addZippedServerPlugin(pluginFileBuilder.getArtifactFile().toFile());

    muleServer.start();

    DeploymentTestUtils.assertFileExists(muleServer.getServerPluginsDir(),
                                         "/dummy-1.0.0-mule-server-plugin/pluginStart.txt");
  }

  @Test
  public void usesPluginDependenciesClassLoader() throws Exception {
    // All three libraries are bundled because DummyAgentPlugin2's jar was compiled against both of
    // the other jars.
    ServerPluginFileBuilder pluginFileBuilder = new ServerPluginFileBuilder("dummy")
        .withPluginClassName("org.dummy.DummyAgentPlugin2")
        .usingLibraries(foo1_0JarFile.toAbsolutePath())
        .usingLibraries(dummyPlugin1_0JarFile.toAbsolutePath())
        .usingLibraries(dummyPlugin2_1_0JarFile.toAbsolutePath());

    muleServer.addZippedServerPlugin(pluginFileBuilder.getArtifactFile().toFile());

    muleServer.start();

    DeploymentTestUtils.assertFileExists(muleServer.getServerPluginsDir(),
                                         "/dummy-1.0.0-mule-server-plugin/pluginStart.txt");
  }

}
