/*
 * Tests how ManagedMulePlugin.configure checks property names, hands valid maps to a
 * PluginConfigurer and restarts the wrapped MulePlugin. The plugin, configurer and
 * PluginPropertyDiscoverer are mocks, and setUp injects the last two into a real
 * ManagedMulePlugin. Each test therefore only stubs the property list the discoverer reports and
 * then verifies calls on the mocks. A non-dynamic descriptor is expected to cause one stop and one
 * start, and a dynamic one neither. A failure in either lifecycle call is expected to surface as
 * PluginLifecycleException.
 */
package com.garletia.mule.runtime.plugin.factory;

import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.plugin.InvalidPropertyNameException;
import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.manager.PluginLifecycleException;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class ManagedMulePluginTestCase extends AbstractMuleTestCase {

  public static final String VALID_PROPERTY = "validProperty";
  public static final String INVALID_PROPERTY = "invalidProperty";
  public static final String TEST_PROPERTY_VALUE = "foo";
  /**
   * Mock of the wrapped plugin; its stop and start calls are what the restart tests verify or make
   * fail.
   */
  private final MulePlugin plugin = mock(MulePlugin.class);
  private final PluginConfigurer pluginConfigurer = mock(PluginConfigurer.class);
  private final PluginPropertyDiscoverer propertyDiscoverer = mock(PluginPropertyDiscoverer.class);
  /**
   * Built with a mocked class loader that none of these tests stub.
   */
  private final ManagedMulePlugin managedPlugin = new ManagedMulePlugin(new ServerPluginDescriptor("plugin"), plugin, mock(ArtifactClassLoader.class));

  @Before
  public void setUp() throws Exception {
    // Both setters run before each test, so every configure call goes through the mocks.
    managedPlugin.setPropertyDiscoverer(propertyDiscoverer);
    managedPlugin.setPluginConfigurer(pluginConfigurer);
  }

  @Test(expected = InvalidPropertyNameException.class)
  public void validatesConfiguredProperties() throws Exception {
    // discoverProperties is not stubbed here, so Mockito returns an empty list and no name is
    // declared; the undeclared name must therefore be rejected with InvalidPropertyNameException.
    Map<String, String> properties = singletonMap(INVALID_PROPERTY, TEST_PROPERTY_VALUE);
    managedPlugin.configure(properties);
  }

  @Test
  public void configuresValidProperties() throws Exception {
    Map<String, String> properties = singletonMap(VALID_PROPERTY, TEST_PROPERTY_VALUE);
    PluginPropertyDescriptor propertyDescriptor = new PluginPropertyDescriptor();
    propertyDescriptor.setName(VALID_PROPERTY);
    List<PluginPropertyDescriptor> propertyDescriptors = singletonList(propertyDescriptor);
    when(propertyDiscoverer.discoverProperties()).thenReturn(propertyDescriptors);
    managedPlugin.configure(properties);
    // The same map is expected to reach the configurer once the name check passes.
    verify(pluginConfigurer).configure(properties);
  }

  @Test
  public void restartPluginAfterConfiguringStaticProperty() throws Exception {
    Map<String, String> properties = singletonMap(VALID_PROPERTY, TEST_PROPERTY_VALUE);
    PluginPropertyDescriptor propertyDescriptor = new PluginPropertyDescriptor();
    propertyDescriptor.setName(VALID_PROPERTY);
    // setDynamic(false) is the case expected to trigger a restart.
    propertyDescriptor.setDynamic(false);
    List<PluginPropertyDescriptor> propertyDescriptors = singletonList(propertyDescriptor);
    when(propertyDiscoverer.discoverProperties()).thenReturn(propertyDescriptors);
    managedPlugin.configure(properties);
    verify(plugin).stop();
    verify(plugin).start();
  }

  @Test
  public void doesNotRestartPluginAfterConfiguringDynamicProperty() throws Exception {
    Map<String, String> properties = singletonMap(VALID_PROPERTY, TEST_PROPERTY_VALUE);
    PluginPropertyDescriptor propertyDescriptor = new PluginPropertyDescriptor();
    propertyDescriptor.setName(VALID_PROPERTY);
    propertyDescriptor.setDynamic(true);
    List<PluginPropertyDescriptor> propertyDescriptors = singletonList(propertyDescriptor);
    when(propertyDiscoverer.discoverProperties()).thenReturn(propertyDescriptors);
    managedPlugin.configure(properties);
    // times(0) checks that neither lifecycle call happens when the only property is dynamic.
    verify(plugin, times(0)).stop();
    verify(plugin, times(0)).start();
  }

  @Test(expected = PluginLifecycleException.class)
  public void throwsExceptionOnRestartErrorDuringStop() throws Exception {
    Map<String, String> properties = singletonMap(VALID_PROPERTY, TEST_PROPERTY_VALUE);
    PluginPropertyDescriptor propertyDescriptor = new PluginPropertyDescriptor();
    propertyDescriptor.setName(VALID_PROPERTY);
    propertyDescriptor.setDynamic(false);
    List<PluginPropertyDescriptor> propertyDescriptors = singletonList(propertyDescriptor);
    when(propertyDiscoverer.discoverProperties()).thenReturn(propertyDescriptors);
    // The DefaultMuleException thrown by stop must come out of configure as
    // PluginLifecycleException, as the expected attribute requires.
    doThrow(new DefaultMuleException("error")).when(plugin).stop();
    managedPlugin.configure(properties);
  }

  @Test(expected = PluginLifecycleException.class)
  public void throwsExceptionOnRestartErrorDuringStart() throws Exception {
    Map<String, String> properties = singletonMap(VALID_PROPERTY, TEST_PROPERTY_VALUE);
    PluginPropertyDescriptor propertyDescriptor = new PluginPropertyDescriptor();
    propertyDescriptor.setName(VALID_PROPERTY);
    propertyDescriptor.setDynamic(false);
    List<PluginPropertyDescriptor> propertyDescriptors = singletonList(propertyDescriptor);
    when(propertyDiscoverer.discoverProperties()).thenReturn(propertyDescriptors);
    // Here stop succeeds and start fails, and the same PluginLifecycleException is expected.
    doThrow(new DefaultMuleException("error")).when(plugin).start();
    managedPlugin.configure(properties);
  }

}
