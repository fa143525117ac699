package com.garletia.mule.runtime.gw.client.provider;

/**
 * Told when the platform client has connected to the API platform.
 */
public interface ApiPlatformClientConnectionListener {

  /**
   * Runs on whichever thread completed the connection, possibly the retrier's.
   */
  void onClientConnected();
}
