package com.garletia.mule.runtime.plugin.management.internal;

import com.garletia.mule.runtime.module.plugin.api.management.MuleInstanceManager;
import com.garletia.mule.runtime.module.plugin.api.management.MuleInstanceManagerAware;
import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.processor.AbstractPluginProcessor;

/**
 * Gives plugins that implement MuleInstanceManagerAware the instance manager at initialization and clears it at
 * disposal.
 */
public class MuleInstanceManagerAwareProcessor extends AbstractPluginProcessor {

  private final MuleInstanceManager muleInstanceManager;

  public MuleInstanceManagerAwareProcessor(MuleInstanceManager muleInstanceManager) {
    this.muleInstanceManager = muleInstanceManager;
  }

  @Override
  protected void doInitializePlugin(ManagedMulePlugin managedPlugin) {
    ((MuleInstanceManagerAware) managedPlugin.getPlugin()).setMuleInstanceManager(muleInstanceManager);
  }

  @Override
  protected void doDisposePlugin(ManagedMulePlugin managedPlugin) {
    ((MuleInstanceManagerAware) managedPlugin.getPlugin()).setMuleInstanceManager(null);
  }

  @Override
  protected boolean accepts(ManagedMulePlugin managedPlugin) {
    return managedPlugin.getPlugin() instanceof MuleInstanceManagerAware;
  }
}
