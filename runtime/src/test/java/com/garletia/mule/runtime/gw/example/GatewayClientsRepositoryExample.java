package com.garletia.mule.runtime.gw.example;

import com.garletia.mule.runtime.gw.api.client.ClientsRepositoryException;
import com.garletia.mule.runtime.gw.api.client.CoreServicesClient;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.deployment.service.CoreServicesClientsRepository;

import apiplatform.standin.ApiPlatformStandIn;

/**
 * Does the host's part for an application's OAuth provider: starts the API platform stand-in on 127.0.0.1 with client
 * application "client-1" (secret "s3cret") and looks the given client up in the gateway's clients repository, which asks
 * the platform to check the secret.
 *
 * Arguments: client id, secret
 */
public class GatewayClientsRepositoryExample {

  public static void main(String[] args) throws Exception {
    try (ApiPlatformStandIn platform = new ApiPlatformStandIn(0)) {
      platform.registerClientApplication("client-1", "s3cret", "Orders app", "https://orders.example/callback");
      // Set before the GatewayConfiguration below is built, so the platform client uses this
      // platform's URI.
      System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
      CoreServicesClientsRepository repository =
          new CoreServicesClientsRepository(new ApiPlatformClient(new GatewayConfiguration().platformClient()), true);
      try {
        // Both arguments are required. With fewer, this throws ArrayIndexOutOfBoundsException,
        // which is not caught as a refusal.
        CoreServicesClient client = repository.getBy(args[0], args[1]);
        System.out.println("client " + client.id() + " (" + client.name() + "), redirect URIs " + client.redirectionUris());
      } catch (ClientsRepositoryException e) {
        // Only a refusal from the repository lands here, and it is printed rather than rethrown.
        System.out.println("refused: " + e);
      }
    }
  }
}
