/*
 * Property keys read by the discovery strategy: the cluster id used as URL path segment and
 * registration scope, the service base URL, and the mechanism name compared with "pcf".
 */
package com.garletia.mule.runtime.module.cluster.internal.discoveryspi;

import com.hazelcast.config.properties.PropertyDefinition;
import com.hazelcast.config.properties.PropertyTypeConverter;
import com.hazelcast.config.properties.SimplePropertyDefinition;

public interface RestServiceProperties {

  /**
   * The true argument marks the key optional, so it may be absent and getOrNull then returns null.
   */
  PropertyDefinition CLUSTER_ID = new SimplePropertyDefinition("mule.clusterId", true, PropertyTypeConverter.STRING);

  PropertyDefinition DISCOVERY_URL = new SimplePropertyDefinition("mule.cluster.discoverymechanism.url", true,
                                                                  PropertyTypeConverter.STRING);

  PropertyDefinition DISCOVERY_MECHANISM = new SimplePropertyDefinition("mule.cluster.discoverymechanism", true,
                                                                        PropertyTypeConverter.STRING);
}
