package com.garletia.mule.runtime.plugin.processor.tooling;

import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.processor.AbstractPluginProcessor;

import org.mule.runtime.module.tooling.api.ToolingService;
import org.mule.runtime.module.tooling.api.ToolingServiceAware;

/**
 * Gives plugins that implement ToolingServiceAware the tooling service at initialization and clears it at disposal.
 */
public class ToolingServiceAwareProcessor extends AbstractPluginProcessor {

  private final ToolingService service;

  public ToolingServiceAwareProcessor(ToolingService service) {
    this.service = service;
  }

  @Override
  protected void doInitializePlugin(ManagedMulePlugin managedPlugin) {
    ((ToolingServiceAware) managedPlugin.getPlugin()).setToolingService(service);
  }

  @Override
  protected void doDisposePlugin(ManagedMulePlugin managedPlugin) {
    ((ToolingServiceAware) managedPlugin.getPlugin()).setToolingService(null);
  }

  @Override
  protected boolean accepts(ManagedMulePlugin managedPlugin) {
    return managedPlugin.getPlugin() instanceof ToolingServiceAware;
  }
}
