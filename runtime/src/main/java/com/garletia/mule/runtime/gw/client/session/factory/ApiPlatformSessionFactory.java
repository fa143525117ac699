package com.garletia.mule.runtime.gw.client.session.factory;

import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.session.ApiPlatformSession;
import com.garletia.mule.runtime.gw.model.contracts.ClientFactory;

/**
 * A new session over the platform client for each round of requests.
 */
public class ApiPlatformSessionFactory {

  private final ApiPlatformClient client;
  private final ClientFactory clientFactory;

  public ApiPlatformSessionFactory(ApiPlatformClient client, ClientFactory clientFactory) {
    this.client = client;
    this.clientFactory = clientFactory;
  }

  /**
   * Each call returns a new session with an empty status list, so codes from one round never mix
   * with another. Every session shares the same client and client factory.
   */
  public ApiPlatformSession create() {
    return new ApiPlatformSession(client, clientFactory);
  }
}
