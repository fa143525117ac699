package com.garletia.mule.runtime.bti.api.util;

import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Settings shared by the Bitronix transaction manager and its resources.
 */
public final class BitronixConfigurationUtil {

  private BitronixConfigurationUtil() {}

  /**
   * An id for this server process, unique among the servers that share resources: the host name and the process id.
   */
  public static String createUniqueIdForServer() {
    // If the local host name cannot be resolved, "localhost" is used, so two such servers differ
    // only by process id.
    String host;
    try {
      host = InetAddress.getLocalHost().getHostName();
    } catch (UnknownHostException e) {
      host = "localhost";
    }
    // For example host "node1" with process id 4242 gives "node1-4242".
    return host + "-" + ManagementFactory.getRuntimeMXBean().getPid();
  }
}
