package com.garletia.mule.runtime.plugin.processor.deployment;

import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.processor.AbstractPluginProcessor;

import org.mule.runtime.module.repository.api.RepositoryService;
import org.mule.runtime.module.repository.api.RepositoryServiceAware;

/**
 * Gives plugins that implement RepositoryServiceAware the repository service at initialization and clears it at disposal.
 */
public class RepositoryServiceAwareProcessor extends AbstractPluginProcessor {

  private final RepositoryService service;

  public RepositoryServiceAwareProcessor(RepositoryService service) {
    this.service = service;
  }

  @Override
  protected void doInitializePlugin(ManagedMulePlugin managedPlugin) {
    ((RepositoryServiceAware) managedPlugin.getPlugin()).setRepositoryService(service);
  }

  @Override
  protected void doDisposePlugin(ManagedMulePlugin managedPlugin) {
    ((RepositoryServiceAware) managedPlugin.getPlugin()).setRepositoryService(null);
  }

  @Override
  protected boolean accepts(ManagedMulePlugin managedPlugin) {
    return managedPlugin.getPlugin() instanceof RepositoryServiceAware;
  }
}
