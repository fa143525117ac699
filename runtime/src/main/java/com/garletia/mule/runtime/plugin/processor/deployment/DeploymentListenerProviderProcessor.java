package com.garletia.mule.runtime.plugin.processor.deployment;

import com.garletia.mule.runtime.module.plugin.api.deployment.DeploymentListenerProvider;
import com.garletia.mule.runtime.plugin.ManagedMulePlugin;
import com.garletia.mule.runtime.plugin.processor.AbstractPluginProcessor;

import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.mule.runtime.module.deployment.api.DeploymentService;

/**
 * Registers each provider plugin's deployment listener, wrapped to run under the listener's class loader, while the
 * plugin is started.
 */
public class DeploymentListenerProviderProcessor extends AbstractPluginProcessor {

  /**
   * Addresses come straight from the request's host: rotated per request unless round robin is
   * disabled for that host, otherwise in the ring's current order.
   */
  private final DeploymentService deploymentService;
  /**
   * Keyed by plugin name. Holds the wrapper, not the raw listener, because the wrapper is the
   * instance the service knows and must be given back on removal.
   */
  private final Map<String, DeploymentListener> listeners = new HashMap<>();
  private ClassLoaderWrapperFactory<DeploymentListener> classLoaderWrapperFactory =
      new DefaultClassLoaderWrapperFactory<>(DeploymentListener.class);

  public DeploymentListenerProviderProcessor(DeploymentService deploymentService) {
    this.deploymentService = deploymentService;
  }

  /**
   * Only listeners of plugins started after this call are wrapped by the new factory; wrappers
   * already registered stay as they were.
   */
  public void setClassLoaderWrapperFactory(ClassLoaderWrapperFactory<DeploymentListener> classLoaderWrapperFactory) {
    this.classLoaderWrapperFactory = classLoaderWrapperFactory;
  }

  @Override
  protected void doStartPlugin(ManagedMulePlugin managedPlugin) {
    DeploymentListener deploymentListener = ((DeploymentListenerProvider) managedPlugin.getPlugin()).getDeploymentListener();
    // The listener's own class loader, not the caller's, so its code sees the classes of the
    // plugin that defined it.
    DeploymentListener wrapper =
        classLoaderWrapperFactory.create(deploymentListener, deploymentListener.getClass().getClassLoader());
    listeners.put(managedPlugin.getName(), wrapper);
    deploymentService.addDeploymentListener(wrapper);
  }

  @Override
  protected void doStopPlugin(ManagedMulePlugin managedPlugin) {
    // Stopping a plugin that never registered, or stopping it twice, finds no entry and leaves the
    // service untouched.
    DeploymentListener wrapper = listeners.remove(managedPlugin.getName());
    if (wrapper != null) {
      deploymentService.removeDeploymentListener(wrapper);
    }
  }

  @Override
  protected boolean accepts(ManagedMulePlugin managedPlugin) {
    // The cast in doStartPlugin relies on this check.
    return managedPlugin.getPlugin() instanceof DeploymentListenerProvider;
  }
}
