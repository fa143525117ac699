package com.garletia.mule.runtime.plugin.manager;

import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.discoverer.PluginDiscoverer;
import com.garletia.mule.runtime.plugin.factory.PluginFactory;
import com.garletia.mule.runtime.plugin.factory.ServerPluginDescriptor;
import com.garletia.mule.runtime.plugin.processor.PluginProcessor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a manager holding a plugin for each discovered descriptor; a descriptor whose plugin cannot be created is
 * skipped.
 */
public class MulePluginManagerFactory {

  private static final Logger logger = LoggerFactory.getLogger(MulePluginManagerFactory.class);

  private final PluginDiscoverer pluginDiscoverer;
  private final PluginFactory pluginFactory;
  private PluginProcessor pluginProcessor;

  public MulePluginManagerFactory(PluginDiscoverer pluginDiscoverer, PluginFactory pluginFactory) {
    this.pluginDiscoverer = pluginDiscoverer;
    this.pluginFactory = pluginFactory;
  }

  public MulePluginManager create() {
    MulePluginManager pluginManager = new MulePluginManager();
    // The processor in place when create runs is passed to the manager; later setPluginProcessor
    // calls do not change managers already built.
    pluginManager.setPluginProcessor(pluginProcessor);

    for (ServerPluginDescriptor descriptor : pluginDiscoverer.discover()) {
      ManagedMulePlugin plugin;
      try {
        // Any creation failure is logged and that descriptor is skipped.
        plugin = pluginFactory.create(descriptor);
      } catch (Exception e) {
        logger.warn(String.format("Cannot create plugin '%s'", descriptor.getName()), e);
        continue;
      }
      // Outside the try, so a duplicate plugin name throws out of create and ends the build.
      pluginManager.registerPlugin(plugin);
    }
    return pluginManager;
  }

  public void setPluginProcessor(PluginProcessor pluginProcessor) {
    this.pluginProcessor = pluginProcessor;
  }
}
