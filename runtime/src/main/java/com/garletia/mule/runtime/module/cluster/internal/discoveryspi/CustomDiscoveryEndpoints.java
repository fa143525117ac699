/*
 * Mutable discovery node whose addresses and properties are plain fields, so a JSON mapper can
 * build it through the no-argument constructor and setters. The getters return the stored values
 * unchanged, which is null for any field never set.
 */
package com.garletia.mule.runtime.module.cluster.internal.discoveryspi;

import com.hazelcast.cluster.Address;
import com.hazelcast.spi.discovery.DiscoveryNode;

import java.util.Map;

public class CustomDiscoveryEndpoints extends DiscoveryNode {

  private Address privateAddress;
  private Address publicAddress;
  private Map<String, Object> properties;

  /**
   * Needed when Jackson builds instances from the discovery service's JSON array.
   */
  public CustomDiscoveryEndpoints() {}

  public CustomDiscoveryEndpoints(Address privateAddress,
                                  Address publicAddress,
                                  Map<String, Object> properties) {
    this.privateAddress = privateAddress;
    this.publicAddress = publicAddress;
    this.properties = properties;
  }

  public void setPrivateAddress(Address privateAddress) {
    this.privateAddress = privateAddress;
  }

  public void setPublicAddress(Address publicAddress) {
    this.publicAddress = publicAddress;
  }

  /**
   * The map is kept by reference, not copied.
   */
  public void setProperties(Map<String, Object> properties) {
    this.properties = properties;
  }

  @Override
  public Address getPrivateAddress() {
    return privateAddress;
  }

  @Override
  public Address getPublicAddress() {
    return publicAddress;
  }

  @Override
  public Map<String, Object> getProperties() {
    return properties;
  }
}
