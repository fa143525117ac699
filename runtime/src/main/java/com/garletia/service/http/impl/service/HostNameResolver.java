package com.garletia.service.http.impl.service;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Keeps one ring per host name, so the rotation counter for a host is shared by every request to that host.
 */
public class HostNameResolver {

  /**
   * Rings are never removed, so one is held for each distinct host name for the life of the
   * resolver.
   */
  private final ConcurrentMap<String, HostNameIpsRing> ipsForHostnames = new ConcurrentHashMap<>();

  private final AddressesRingFactory addressesRingFactory;

  public HostNameResolver() {
    // By default each host name gets a plain HostNameIpsRing.
    this(HostNameIpsRing::new);
  }

  public HostNameResolver(AddressesRingFactory addressesRingFactory) {
    this.addressesRingFactory = addressesRingFactory;
  }

  private HostNameIpsRing getHostNameIpRing(String hostName) {
    // computeIfAbsent creates at most one ring per host name, even when threads race on the first
    // request.
    return ipsForHostnames.computeIfAbsent(hostName, addressesRingFactory::create);
  }

  /**
   * Get the ip addresses list according to the base index of the ring. This method does not rotate the index.
   */
  public List<InetAddress> getAddresses(String hostName) throws UnknownHostException {
    return getHostNameIpRing(hostName).getIpAddresses();
  }

  /**
   * Get ip addresses list based on DNS round robin algorithm.
   */
  public List<InetAddress> getRotatedAddresses(String hostName) throws UnknownHostException {
    return getHostNameIpRing(hostName).getRotatedIpAddresses();
  }

  public AddressesRingFactory getAddressesRingFactory() {
    return addressesRingFactory;
  }

  /**
   * Lets callers supply how rings are built, in place of the default HostNameIpsRing.
   */
  public interface AddressesRingFactory {

    HostNameIpsRing create(String hostName);
  }
}
