/*
 * Decides whether an inbound client matches a stored client. When either side is a HashedClient
 * and the other is not, it hashes the plain id and secret with the hashed side's algorithm and
 * compares the results with equals; otherwise it compares the plain secrets.
 */
package com.garletia.mule.runtime.gw.model.contracts;

import com.garletia.mule.runtime.gw.api.client.Client;

public class ClientAuthenticator {

  public boolean authenticate(Client memoryClient, Client inboundClient) {

    // Same concrete class means both are plain or both hashed, so equals decides directly.
    if (memoryClient.getClass().equals(inboundClient.getClass())) {
      return memoryClient.equals(inboundClient);
    }

    if (inboundClient instanceof HashedClient) {
      // The stored side is plain here, so its credentials are hashed with the inbound client's
      // algorithm.
      return matchesHashedClientCredentials(inboundClient, memoryClient.id(), memoryClient.secret());
    }

    return authenticate(memoryClient, inboundClient.id(), inboundClient.secret());
  }

  public boolean authenticate(Client memoryClient, String id,String secret) {
    // A null secret is always rejected, even when the stored secret is also null.
    if (secret == null)
      return false;

    if (memoryClient instanceof HashedClient)
      return matchesHashedClientCredentials(memoryClient, id, secret);

    if (memoryClient.secret() == null) {
      return false;
    } else {
      return memoryClient.secret().equals(secret);
    }
  }

  private boolean matchesHashedClientCredentials(Client client, String clientId, String clientSecret) {
    HashedClient hashedClient = (HashedClient) client;
    return hashedClient.equals(getHashedClient(clientId, clientSecret, hashedClient.algorithm()));
  }

  private Client getHashedClient(String clientId, String clientSecret, String algorithm) {
    return new HashedClientFactory(algorithm).create(clientId, clientSecret, null);
  }

}
