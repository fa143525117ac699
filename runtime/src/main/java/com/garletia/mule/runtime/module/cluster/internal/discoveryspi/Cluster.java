package com.garletia.mule.runtime.module.cluster.internal.discoveryspi;

/**
 * The body a node posts to the discovery endpoint to register itself: the cluster (scope) and the node's private
 * host and port.
 */
public class Cluster {

  private String scope;
  private String host;
  /**
   * An int, so an instance built with the no-argument constructor has port 0 until it is set.
   */
  private int port;

  /**
   * Lets the body be filled property by property through the setters.
   */
  public Cluster() {}

  public Cluster(String scope, String host, int port) {
    this.scope = scope;
    this.host = host;
    this.port = port;
  }

  public String getScope() {
    return scope;
  }

  public void setScope(String scope) {
    this.scope = scope;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }
}
