/*
 * Decides whether a discovery mechanism name selects plugin-based discovery.
 */
package com.garletia.mule.runtime.module.cluster.internal.config;

public class HazelcastUtils {

  public static boolean validDiscoveryStrategy(String discoveryMechanism) {
    // True only for an exact, case-sensitive "pcf" or "kubernetes". Null gives false.
    return discoveryMechanism != null &&
        (discoveryMechanism.equals("pcf") ||
            discoveryMechanism.equals("kubernetes"));
  }
}
