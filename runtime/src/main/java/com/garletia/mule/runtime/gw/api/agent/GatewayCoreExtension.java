package com.garletia.mule.runtime.gw.api.agent;

import com.garletia.mule.runtime.gw.client.ApiPlatformClient;

/**
 * The gateway's core extension as other extensions see it: it holds the runtime's API platform client.
 */
public interface GatewayCoreExtension {

  /**
   * Other extensions get the runtime's platform client from here.
   */
  ApiPlatformClient apiPlatformClient();
}
