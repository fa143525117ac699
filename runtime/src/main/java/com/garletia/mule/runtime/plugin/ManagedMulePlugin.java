package com.garletia.mule.runtime.plugin;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.plugin.factory.PluginConfigurer;
import com.garletia.mule.runtime.plugin.factory.PluginPropertyDescriptor;
import com.garletia.mule.runtime.plugin.factory.PluginPropertyDiscoverer;
import com.garletia.mule.runtime.plugin.factory.ServerPluginDescriptor;
import com.garletia.mule.runtime.plugin.manager.PluginLifecycleException;

import java.util.List;
import java.util.Map;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;

/**
 * Wraps a plugin with its descriptor and class loader and delegates property discovery and configuration, restarting
 * the plugin when a non-dynamic property exists.
 */
public class ManagedMulePlugin implements PluginConfigurer, PluginPropertyDiscoverer {

  private final ServerPluginDescriptor descriptor;
  private final MulePlugin plugin;
  private final ArtifactClassLoader artifactClassLoader;
  /**
   * Plugins start enabled; a disabled plugin is still configured but never restarted.
   */
  private boolean enabled = true;
  /**
   * Both collaborators must be set before configure or discoverProperties is called, since those
   * calls use them without a null check.
   */
  private PluginConfigurer pluginConfigurer;
  private PluginPropertyDiscoverer propertyDiscoverer;

  public ManagedMulePlugin(ServerPluginDescriptor descriptor, MulePlugin plugin, ArtifactClassLoader artifactClassLoader) {
    this.descriptor = descriptor;
    this.plugin = plugin;
    this.artifactClassLoader = artifactClassLoader;
  }

  public String getName() {
    return descriptor.getName();
  }

  public boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public ServerPluginDescriptor getDescriptor() {
    return descriptor;
  }

  public MulePlugin getPlugin() {
    return plugin;
  }

  public ArtifactClassLoader getArtifactClassLoader() {
    return artifactClassLoader;
  }

  public void setPluginConfigurer(PluginConfigurer pluginConfigurer) {
    this.pluginConfigurer = pluginConfigurer;
  }

  public void setPropertyDiscoverer(PluginPropertyDiscoverer propertyDiscoverer) {
    this.propertyDiscoverer = propertyDiscoverer;
  }

  @Override
  public List<PluginPropertyDescriptor> discoverProperties() {
    return propertyDiscoverer.discoverProperties();
  }

  @Override
  public void configure(Map<String, String> properties) {
    // Names are validated before anything is applied, so one unknown name rejects the whole map.
    List<PluginPropertyDescriptor> propertyDescriptors = discoverProperties();
    validatePropertyNames(properties, propertyDescriptors);
    // The whole map goes to the configurer, dynamic properties included.
    pluginConfigurer.configure(properties);
    // Non-dynamic properties only take effect after a restart
    if (enabled && hasStaticProperty(propertyDescriptors)) {
      restartPlugin();
    }
  }

  private void restartPlugin() {
    try {
      // If stop fails, start is skipped and the plugin stays stopped; either failure becomes a
      // PluginLifecycleException.
      plugin.stop();
      plugin.start();
    } catch (MuleException e) {
      throw new PluginLifecycleException(String.format("Error restarting plugin '%s'", getName()), e);
    }
  }

  private void validatePropertyNames(Map<String, String> properties, List<PluginPropertyDescriptor> propertyDescriptors) {
    for (String propertyName : properties.keySet()) {
      // Names are matched case-sensitively; an empty map passes and still reaches the configurer.
      if (propertyDescriptors.stream().noneMatch(d -> d.getName().equals(propertyName))) {
        throw new InvalidPropertyNameException(propertyName);
      }
    }
  }

  private boolean hasStaticProperty(List<PluginPropertyDescriptor> descriptors) {
    // True when any declared property is non-dynamic, even one absent from the map, so such a
    // plugin restarts on every configure.
    return descriptors.stream().anyMatch(d -> !d.isDynamic());
  }
}
