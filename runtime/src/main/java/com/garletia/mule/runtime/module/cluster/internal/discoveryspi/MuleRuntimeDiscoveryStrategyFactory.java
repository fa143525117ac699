/*
 * Hazelcast discovery factory that gives every strategy it creates the one HttpClient passed to
 * its constructor, along with the node and properties Hazelcast supplies.
 * getConfigurationProperties declares the three optional settings that Hazelcast checks and
 * converts before calling newDiscoveryStrategy.
 */
package com.garletia.mule.runtime.module.cluster.internal.discoveryspi;

import com.hazelcast.config.properties.PropertyDefinition;
import com.hazelcast.logging.ILogger;
import com.hazelcast.spi.discovery.DiscoveryNode;
import com.hazelcast.spi.discovery.DiscoveryStrategy;
import com.hazelcast.spi.discovery.DiscoveryStrategyFactory;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.mule.runtime.http.api.client.HttpClient;

public class MuleRuntimeDiscoveryStrategyFactory implements DiscoveryStrategyFactory {

  /**
   * Wrapped as unmodifiable so callers cannot change the declared keys.
   */
  private static final Collection<PropertyDefinition> PROPERTY_DEFINITIONS =
      Collections.unmodifiableCollection(Arrays.asList(RestServiceProperties.CLUSTER_ID, RestServiceProperties.DISCOVERY_URL,
                                                       RestServiceProperties.DISCOVERY_MECHANISM));

  /**
   * Shared by every strategy this factory creates.
   */
  private HttpClient httpClient;

  public MuleRuntimeDiscoveryStrategyFactory(HttpClient httpClient) {
    this.httpClient = httpClient;
  }

  public Class<? extends DiscoveryStrategy> getDiscoveryStrategyType() {
    return MuleRuntimeDiscoveryStrategy.class;
  }

  public DiscoveryStrategy newDiscoveryStrategy(DiscoveryNode discoveryNode, final ILogger logger,
                                                final Map<String, Comparable> properties) {
    return new MuleRuntimeDiscoveryStrategy(discoveryNode, logger, properties, httpClient);
  }

  public Collection<PropertyDefinition> getConfigurationProperties() {
    return PROPERTY_DEFINITIONS;
  }
}
