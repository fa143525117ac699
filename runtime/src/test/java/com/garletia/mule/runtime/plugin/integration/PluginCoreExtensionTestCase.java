/*
 * Unit test for how the server plugin core extension locates its plugin folder. Setup gives the
 * extension a container class loader that resolves classes parent-first through the test class
 * loader, a mocked class loader manager and no other core extensions. Each test points a system
 * property at a temporary directory and copies a freshly built plugin zip into the expected
 * folder. It then initialises the extension and looks the plugin up by name.
 * RestoreSystemProperties puts the changed properties back after each test.
 */
package com.garletia.mule.runtime.plugin.integration;

import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.ServerPluginCoreExtension;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import org.junit.Assert;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junitpioneer.jupiter.RestoreSystemProperties;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoaderManager;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderLookupPolicy;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.ParentFirstLookupStrategy;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class PluginCoreExtensionTestCase extends AbstractMuleTestCase {

  private final ServerPluginCoreExtension pluginCoreExtension = new ServerPluginCoreExtension();

  @TempDir
  public Path temporaryFolder;

  @BeforeEach
  public void setUp() throws Exception {
    // The mocked policy answers PARENT_FIRST for every class name. The container loader has no
    // URLs of its own, so each lookup goes to the test class loader, which is how SampleMulePlugin
    // becomes reachable.
    ClassLoaderLookupPolicy lookupPolicy = Mockito.mock(ClassLoaderLookupPolicy.class);
    Mockito.when(lookupPolicy.getClassLookupStrategy(ArgumentMatchers.anyString()))
        .thenReturn(ParentFirstLookupStrategy.PARENT_FIRST);

    ArtifactClassLoader containerClassLoader = new MuleArtifactClassLoader("container", new ArtifactDescriptor("container"),
                                                                           new URL[0], this.getClass().getClassLoader(),
                                                                           lookupPolicy);

    pluginCoreExtension.setContainerClassLoader(containerClassLoader);
    pluginCoreExtension.setArtifactClassLoaderManager(Mockito.mock(ArtifactClassLoaderManager.class));
    pluginCoreExtension.setCoreExtensions(Collections.emptyList());
  }

  @Test
  @RestoreSystemProperties
  void usesDefaultPluginFolder() throws Exception {
    // Only mule.home is set, so the plugin zip goes into a server-plugins subfolder of it, which
    // is created if missing.
    System.setProperty("mule.home", temporaryFolder.toAbsolutePath().toString());
    Path pluginsFolder = temporaryFolder.resolve("server-plugins");
    if (!Files.exists(pluginsFolder)) {
      Files.createDirectory(pluginsFolder);
    }
    doTestPluginFolder(pluginsFolder);
  }

  @Test
  @RestoreSystemProperties
  void usesCustomPluginFolder() throws Exception {
    // mule.plugins.dir names the plugin folder itself, so the zip is copied straight into the
    // temporary directory.
    System.setProperty("mule.plugins.dir", temporaryFolder.toAbsolutePath().toString());
    doTestPluginFolder(temporaryFolder);
  }

  private void doTestPluginFolder(Path pluginsFolder) throws InitialisationException, IOException {
    String pluginName = "testPlugin";

    // The zip carries no libraries. Its plugin class is found through the container class loader
    // configured in setUp.
    Path pluginFile = new ServerPluginFileBuilder(pluginName)
        .withPluginClassName(SampleMulePlugin.class.getName())
        .getArtifactFile();
    Files.copy(pluginFile, pluginsFolder.resolve(pluginFile.getFileName()), StandardCopyOption.COPY_ATTRIBUTES);

    pluginCoreExtension.initialise();

    // The lookup name matches the builder id, because the builder writes that id as the plugin
    // model name in the descriptor.
    ManagedMulePlugin plugin = pluginCoreExtension.getPluginManager().findRegisteredPlugin("testPlugin");

    Assert.assertNotNull("Unable to read expected plugin from plugin folder", plugin);
  }
}
