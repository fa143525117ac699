package com.garletia.mule.runtime.plugin.processor.deployment;

import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.processor.AbstractPluginProcessor;

import org.mule.runtime.module.deployment.api.DeploymentService;
import org.mule.runtime.module.deployment.api.DeploymentServiceAware;

/**
 * Gives plugins that implement DeploymentServiceAware the deployment service at initialization and clears it at disposal.
 */
public class DeploymentServiceAwareProcessor extends AbstractPluginProcessor {

  private final DeploymentService service;

  public DeploymentServiceAwareProcessor(DeploymentService service) {
    this.service = service;
  }

  @Override
  protected void doInitializePlugin(ManagedMulePlugin managedPlugin) {
    ((DeploymentServiceAware) managedPlugin.getPlugin()).setDeploymentService(service);
  }

  @Override
  protected void doDisposePlugin(ManagedMulePlugin managedPlugin) {
    ((DeploymentServiceAware) managedPlugin.getPlugin()).setDeploymentService(null);
  }

  @Override
  protected boolean accepts(ManagedMulePlugin managedPlugin) {
    return managedPlugin.getPlugin() instanceof DeploymentServiceAware;
  }
}
