package com.garletia.mule.runtime.plugin.processor.coreextension;

import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.processor.AbstractPluginProcessor;

import java.util.List;

import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.container.api.CoreExtensionsAware;

/**
 * Gives plugins that implement CoreExtensionsAware the container's core extensions at initialization and clears it at disposal.
 */
public class CoreExtensionsAwareProcessor extends AbstractPluginProcessor {

  private final List<MuleCoreExtension> service;

  public CoreExtensionsAwareProcessor(List<MuleCoreExtension> service) {
    this.service = service;
  }

  @Override
  protected void doInitializePlugin(ManagedMulePlugin managedPlugin) {
    ((CoreExtensionsAware) managedPlugin.getPlugin()).setCoreExtensions(service);
  }

  @Override
  protected void doDisposePlugin(ManagedMulePlugin managedPlugin) {
    ((CoreExtensionsAware) managedPlugin.getPlugin()).setCoreExtensions(null);
  }

  @Override
  protected boolean accepts(ManagedMulePlugin managedPlugin) {
    return managedPlugin.getPlugin() instanceof CoreExtensionsAware;
  }
}
