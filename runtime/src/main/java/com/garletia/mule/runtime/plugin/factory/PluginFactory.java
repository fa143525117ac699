package com.garletia.mule.runtime.plugin.factory;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.plugin.ManagedMulePlugin;

/**
 * Creates a managed plugin from its descriptor.
 */
public interface PluginFactory {

  /**
   * MulePluginManagerFactory logs and skips the descriptor when this throws.
   */
  ManagedMulePlugin create(ServerPluginDescriptor descriptor) throws PluginInstantiationException;
}
