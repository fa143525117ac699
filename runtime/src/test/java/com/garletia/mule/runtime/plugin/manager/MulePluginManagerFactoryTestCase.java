/*
 * Unit tests for MulePluginManagerFactory, which is built from a PluginDiscoverer and a
 * PluginFactory, both mocked here. Each test stubs discover() to return a list of
 * ServerPluginDescriptor objects and stubs the factory to turn each descriptor into a
 * ManagedMulePlugin or to throw. It then calls create() and inspects the manager's
 * registeredPlugins(). The three tests cover no descriptors, all descriptors building, and one
 * descriptor failing while the other still registers.
 */
package com.garletia.mule.runtime.plugin.manager;

import static java.util.Collections.emptyList;
import static org.hamcrest.Matchers.hasItems;
import static org.hamcrest.collection.IsCollectionWithSize.hasSize;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.discoverer.PluginDiscoverer;
import com.garletia.mule.runtime.plugin.factory.PluginFactory;
import com.garletia.mule.runtime.plugin.factory.ServerPluginDescriptor;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class MulePluginManagerFactoryTestCase extends AbstractMuleTestCase {

  private static final String PLUGIN1_NAME = "plugin1";
  private static final String PLUGIN2_NAME = "plugin2";
  /**
   * Each test reassigns this field with freshly built mocks, so no state carries from one test to
   * the next.
   */
  private MulePluginManagerFactory pluginManagerFactory;

  @Test
  public void createsEmptyPluginManager() throws Exception {
    PluginDiscoverer pluginDiscoverer = mock(PluginDiscoverer.class);
    // With nothing discovered, create() should still return a manager without ever asking the
    // factory for a plugin.
    when(pluginDiscoverer.discover()).thenReturn(emptyList());

    PluginFactory pluginFactory = mock(PluginFactory.class);

    pluginManagerFactory = new MulePluginManagerFactory(pluginDiscoverer, pluginFactory);
    assertNotNull(pluginManagerFactory.create());

    // Discovery must run exactly once per create() call.
    verify(pluginDiscoverer, times(1)).discover();
    // times(0) with any() asserts that the factory is not called for any argument at all.
    verify(pluginFactory, times(0)).create(any());
  }

  @Test
  public void createsPluginManagerWithRegisteredPlugins() throws Exception {
    PluginDiscoverer pluginDiscoverer = mock(PluginDiscoverer.class);

    List<ServerPluginDescriptor> descriptors = new LinkedList<>();
    final ServerPluginDescriptor descriptor1 = new ServerPluginDescriptor(PLUGIN1_NAME);
    // The factory stubs below match on these exact descriptor instances, so each descriptor yields
    // its own managed plugin.
    descriptor1.setClassName("class1");
    descriptors.add(descriptor1);

    final ServerPluginDescriptor descriptor2 = new ServerPluginDescriptor(PLUGIN2_NAME);
    descriptor2.setClassName("class2");
    descriptors.add(descriptor2);

    when(pluginDiscoverer.discover()).thenReturn(descriptors);

    // The plugin and class loader are mocks, because the assertions only compare ManagedMulePlugin
    // instances for membership.
    final ManagedMulePlugin managedPlugin1 = new ManagedMulePlugin(descriptor1, mock(MulePlugin.class), mock(ArtifactClassLoader.class));
    final ManagedMulePlugin managedPlugin2 = new ManagedMulePlugin(descriptor2, mock(MulePlugin.class), mock(ArtifactClassLoader.class));

    PluginFactory pluginFactory = mock(PluginFactory.class);
    when(pluginFactory.create(descriptor1)).thenReturn(managedPlugin1);
    when(pluginFactory.create(descriptor2)).thenReturn(managedPlugin2);

    // SUT
    pluginManagerFactory = new MulePluginManagerFactory(pluginDiscoverer, pluginFactory);

    final MulePluginManager pluginManager = pluginManagerFactory.create();
    final Collection<ManagedMulePlugin> plugins = pluginManager.registeredPlugins();
    // hasItems only checks membership, so neither the order nor extra entries are checked here.
    assertThat(plugins, hasItems(managedPlugin1));
    assertThat(plugins, hasItems(managedPlugin2));

  }

  @Test
  public void ignoresPluginCreationError() throws Exception {
    PluginDiscoverer pluginDiscoverer = mock(PluginDiscoverer.class);

    List<ServerPluginDescriptor> descriptors = new LinkedList<>();
    final ServerPluginDescriptor descriptor1 = new ServerPluginDescriptor(PLUGIN1_NAME);
    descriptor1.setClassName("class1");
    descriptors.add(descriptor1);

    final ServerPluginDescriptor descriptor2 = new ServerPluginDescriptor(PLUGIN2_NAME);
    descriptor2.setClassName("class2");
    descriptors.add(descriptor2);

    when(pluginDiscoverer.discover()).thenReturn(descriptors);

    final ManagedMulePlugin managedPlugin2 = new ManagedMulePlugin(descriptor2, mock(MulePlugin.class), mock(ArtifactClassLoader.class));

    PluginFactory pluginFactory = mock(PluginFactory.class);
    // The first descriptor fails to build, and create() is expected to absorb this and carry on
    // with the next descriptor rather than let the exception escape.
    when(pluginFactory.create(descriptor1)).thenThrow(new RuntimeException());
    when(pluginFactory.create(descriptor2)).thenReturn(managedPlugin2);

    // SUT
    pluginManagerFactory = new MulePluginManagerFactory(pluginDiscoverer, pluginFactory);

    final MulePluginManager pluginManager = pluginManagerFactory.create();
    final Collection<ManagedMulePlugin> plugins = pluginManager.registeredPlugins();
    // Two discovered descriptors minus one failure leaves one registered plugin, so a size of 1
    // shows that the failed descriptor left no entry behind.
    assertThat(plugins, hasSize(1));

    // The single survivor must be the plugin built from the second descriptor.
    assertThat(plugins, hasItems(managedPlugin2));
  }
}
