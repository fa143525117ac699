package com.garletia.mule.runtime.gw.autodiscovery;

import static java.util.stream.Collectors.toList;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.autodiscovery.api.Autodiscovery;

import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.core.api.construct.Flow;

/**
 * Finds the APIs an application declares through autodiscovery, from the application's registry.
 */
public class ApiDiscovery {

  /**
   * One entry per autodiscovery of the application, with the flow it names (looked up by name), or the
   * application's flow when it names none.
   */
  public List<ApiDiscoveryMetadata> autoDiscoveryMetadatas(Registry registry) {
    // One entry per autodiscovery in the registry; none gives an empty list.
    return registry.lookupAllByType(Autodiscovery.class).stream()
        .map(autodiscovery -> new ApiDiscoveryMetadata(autodiscovery.getApiKey(), flow(registry, autodiscovery),
                                                       autodiscovery.isIgnoreBasePath()))
        .collect(toList());
  }

  public List<ApiKey> apiKeys(Registry registry) {
    // Keys only: no flow lookup, so a flow that is not found does not matter here.
    return registry.lookupAllByType(Autodiscovery.class).stream().map(Autodiscovery::getApiKey).collect(toList());
  }

  private Flow flow(Registry registry, Autodiscovery autodiscovery) {
    // No flow reference means the application's single flow, found by type.
    Optional<Flow> flow = autodiscovery.getFlowRef() == null ? registry.lookupByType(Flow.class)
        : registry.lookupByName(autodiscovery.getFlowRef());
    // A flow that is not found leaves the metadata's flow null.
    return flow.orElse(null);
  }
}
