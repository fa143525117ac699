/*
 * Tests that MulePluginFactory turns a ServerPluginDescriptor into a ManagedMulePlugin. The
 * factory is built from mocks, and setUp stubs the property discoverer factory and the parent
 * class loader. Each test sets a plugin class name on a descriptor, then calls
 * setUpPluginClassLoader, which makes the mocked class loader factory return a loader backed by
 * the thread context class loader, so the named class resolves from the test classpath. The tests
 * then check the name and enabled flag, an expected exception, or the injector call.
 */
package com.garletia.mule.runtime.plugin.factory;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.IsEqual.equalTo;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.SimpleMulePlugin;

import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.core.api.Injector;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoaderFactory;
import org.mule.runtime.module.artifact.api.classloader.exception.ArtifactClassloaderCreationException;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class MulePluginFactoryTestCase extends AbstractMuleTestCase {


  private static final String PLUGIN_NAME = "plugin";
  /**
   * Mockito answers only calls whose arguments equal those stubbed in setUpPluginClassLoader; any
   * other call returns null.
   */
  private final ArtifactClassLoaderFactory<ServerPluginDescriptor> classLoaderFactory = mock(ArtifactClassLoaderFactory.class);
  private final PluginPropertyDiscoverer propertyDiscoverer = mock(PluginPropertyDiscoverer.class);
  private final PluginPropertyDiscovererFactory propertyDiscovererFactory =
      mock(PluginPropertyDiscovererFactory.class);
  private final PluginConfigurerFactory pluginConfigurerFactory = mock(PluginConfigurerFactory.class);
  private final ArtifactClassLoader parentClassLoader = mock(ArtifactClassLoader.class);
  private final Injector containerInjector = mock(Injector.class);
  /**
   * JUnit 4 creates a new test instance for every test method, so each test gets a fresh factory
   * and fresh mocks.
   */
  private final MulePluginFactory factory = new MulePluginFactory(classLoaderFactory, propertyDiscovererFactory,
                                                                  pluginConfigurerFactory, parentClassLoader, containerInjector);


  /**
   * An empty subclass that shows a subclass of SimpleMulePlugin is created as readily as the base
   * class.
   */
  public static class TestMulePluginSubClass extends SimpleMulePlugin {

  }


  @Before
  public void setUp() throws Exception {
    // The any() matcher returns the same discoverer mock whatever object the factory passes in.
    when(propertyDiscovererFactory.create(any())).thenReturn(propertyDiscoverer);
    // setUpPluginClassLoader reads this value back to build the exact arguments of its stub.
    when(parentClassLoader.getClassLoader()).thenReturn(getClass().getClassLoader());
  }

  @Test
  public void createsValidPlugin() throws Exception {
    ServerPluginDescriptor descriptor = new ServerPluginDescriptor(PLUGIN_NAME);
    descriptor.setClassName(SimpleMulePlugin.class.getName());
    setUpPluginClassLoader(descriptor);

    ManagedMulePlugin plugin = factory.create(descriptor);

    assertThat(plugin.getName(), equalTo(PLUGIN_NAME));
    assertThat(plugin.isEnabled(), equalTo(true));
  }

  @Test(expected = PluginInstantiationException.class)
  public void throwsExceptionWhenCannotInstantiatePlugin() throws Exception {
    ServerPluginDescriptor descriptor = new ServerPluginDescriptor(PLUGIN_NAME);
    // No class with this name is on the test classpath, so the factory is expected to fail with
    // PluginInstantiationException.
    descriptor.setClassName("org.mule.foo.bar.TestPlugin");
    setUpPluginClassLoader(descriptor);

    factory.create(descriptor);
  }

  @Test(expected = InvalidPluginClassException.class)
  public void throwsExceptionWhenInstantiateObjectIsNotAPlugin() throws Exception {
    ServerPluginDescriptor descriptor = new ServerPluginDescriptor(PLUGIN_NAME);
    // The test class itself loads, but it does not extend SimpleMulePlugin, so
    // InvalidPluginClassException is expected.
    descriptor.setClassName(MulePluginFactoryTestCase.class.getName());
    setUpPluginClassLoader(descriptor);

    factory.create(descriptor);
  }

  @Test
  public void createsPluginSubClass() throws Exception {
    ServerPluginDescriptor descriptor = new ServerPluginDescriptor(PLUGIN_NAME);
    descriptor.setClassName(TestMulePluginSubClass.class.getName());
    setUpPluginClassLoader(descriptor);

    ManagedMulePlugin plugin = factory.create(descriptor);

    assertThat(plugin.getName(), equalTo(PLUGIN_NAME));
    assertThat(plugin.isEnabled(), equalTo(true));
  }

  @Test
  public void injectsPlugin() throws Exception {
    ServerPluginDescriptor descriptor = new ServerPluginDescriptor(PLUGIN_NAME);
    descriptor.setClassName(SimpleMulePlugin.class.getName());
    setUpPluginClassLoader(descriptor);

    ManagedMulePlugin plugin = factory.create(descriptor);

    // The injector must have received the exact instance wrapped by the returned
    // ManagedMulePlugin.
    verify(containerInjector).inject(plugin.getPlugin());
  }

  private void setUpPluginClassLoader(ServerPluginDescriptor descriptor) throws ArtifactClassloaderCreationException {
    ArtifactClassLoader artifactClassLoader = mock(ArtifactClassLoader.class);
    when(artifactClassLoader.getClassLoader()).thenReturn(Thread.currentThread().getContextClassLoader());
    // The id comes from the factory's own static helper, so the stub below matches the id that
    // create passes.
    String artifactId = MulePluginFactory.getServerPluginId(descriptor.getName());
    // getClassLoaderLookupPolicy is not stubbed on the parent mock and returns null, so the stub
    // matches only when the factory also passes that null value.
    when(classLoaderFactory.create(artifactId, descriptor, parentClassLoader.getClassLoader(), parentClassLoader.getClassLoaderLookupPolicy()))
        .thenReturn(artifactClassLoader);
  }
}
