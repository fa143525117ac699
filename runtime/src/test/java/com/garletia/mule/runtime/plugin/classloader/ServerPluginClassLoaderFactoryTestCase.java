/*
 * Tests ServerPluginClassLoaderFactory by building a class loader for a server plugin descriptor
 * whose root folder is an empty temporary directory. Before each test, setUp creates a new
 * descriptor and stubs the mocked lookup policy to answer parent-first for any class name. One
 * test checks that the resulting MuleArtifactClassLoader has no URLs. The other loads a missing
 * class and verifies that the loader asked the lookup policy about that name.
 */
package com.garletia.mule.runtime.plugin.classloader;

import com.garletia.mule.runtime.plugin.factory.MulePluginFactory;
import com.garletia.mule.runtime.plugin.factory.ServerPluginDescriptor;

import java.net.URL;

import org.hamcrest.core.IsEqual;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.ClassLoaderLookupPolicy;
import org.mule.runtime.module.artifact.api.classloader.MuleArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.ParentFirstLookupStrategy;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class ServerPluginClassLoaderFactoryTestCase extends AbstractMuleTestCase {

  private static final String PLUGIN_NAME = "testPlugin";
  /**
   * Derived from the plugin name through MulePluginFactory rather than written as a literal.
   */
  private static final String PLUGIN_ID = MulePluginFactory.getServerPluginId(PLUGIN_NAME);

  @Rule
  public TemporaryFolder pluginFolder = new TemporaryFolder();

  private final ClassLoaderLookupPolicy lookupPolicy = Mockito.mock(ClassLoaderLookupPolicy.class);

  private ServerPluginClassLoaderFactory factory = new ServerPluginClassLoaderFactory();
  private ServerPluginDescriptor descriptor;

  @Before
  public void setUp() throws Exception {
    descriptor = new ServerPluginDescriptor(PLUGIN_NAME);
    descriptor.setRootFolder(pluginFolder.getRoot());

    // Parent-first for every name lets lookups go to the test class loader; an unstubbed mock
    // would return null instead.
    Mockito.when(lookupPolicy.getClassLookupStrategy(ArgumentMatchers.anyString()))
        .thenReturn(ParentFirstLookupStrategy.PARENT_FIRST);
  }

  @Test
  public void createsEmptyClassLoader() throws Exception {
    ArtifactClassLoader artifactClassLoader = factory.create(PLUGIN_ID, descriptor, getClass().getClassLoader(), lookupPolicy);

    MuleArtifactClassLoader classLoader = (MuleArtifactClassLoader) artifactClassLoader.getClassLoader();

    // With an empty root folder, the loader is expected to carry zero URLs.
    Assert.assertThat(classLoader.getURLs(), IsEqual.equalTo(new URL[0]));
  }

  @Test
  public void usesClassLoaderLookupPolicy() throws Exception {
    ArtifactClassLoader artifactClassLoader = factory.create(PLUGIN_ID, descriptor, getClass().getClassLoader(), lookupPolicy);

    MuleArtifactClassLoader classLoader = (MuleArtifactClassLoader) artifactClassLoader.getClassLoader();

    // No class path provides this name, so the load must fail after the policy has been consulted.
    String className = "com.calvanor.Foo";

    try {
      classLoader.loadClass(className);
      // Reached only if the load succeeded, which the test treats as a failure.
      Assert.fail("Able to load an un-existent class");
    } catch (ClassNotFoundException e) {
      // Expected behaviour
    }

    // The default verify mode requires exactly one call with this exact class name.
    Mockito.verify(lookupPolicy).getClassLookupStrategy(className);
  }
}
