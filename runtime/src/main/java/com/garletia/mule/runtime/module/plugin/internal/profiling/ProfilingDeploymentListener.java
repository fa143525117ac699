package com.garletia.mule.runtime.module.plugin.internal.profiling;

import java.util.Set;

import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.profiling.ProfilingDataConsumer;
import org.mule.runtime.api.profiling.ProfilingDataConsumerDiscoveryStrategy;
import org.mule.runtime.module.deployment.api.DeploymentListener;

/**
 * Registers, in each created artifact, a discovery strategy that hands the profiling service the plugin's data
 * consumers.
 */
public class ProfilingDeploymentListener implements DeploymentListener {

  private static final String DISCOVERY_STRATEGY_SERVICE_ID = "_profilingDataConsumerDiscoveryStrategy";

  private final Set<ProfilingDataConsumer<?>> profilingDataConsumers;
  private final String pluginName;

  public ProfilingDeploymentListener(Set<ProfilingDataConsumer<?>> profilingDataConsumers, String pluginName) {
    this.profilingDataConsumers = profilingDataConsumers;
    this.pluginName = pluginName;
  }

  @Override
  public void onArtifactCreated(String artifactName, CustomizationService customizationService) {
    // The set is held, not copied, so the strategy returns its content at the time of discovery.
    ProfilingDataConsumerDiscoveryStrategy discoveryStrategy = () -> profilingDataConsumers;
    // The plugin name gives each plugin its own service id, e.g.
    // "_profilingDataConsumerDiscoveryStrategy_p1" for plugin "p1".
    customizationService.registerCustomServiceImpl(DISCOVERY_STRATEGY_SERVICE_ID + "_" + pluginName, discoveryStrategy);
  }
}
