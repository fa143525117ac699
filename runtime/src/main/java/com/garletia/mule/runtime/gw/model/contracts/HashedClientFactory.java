/*
 * Creates HashedClient instances that share the algorithm name fixed at construction, so each
 * secret passed to create is digested with it.
 */
package com.garletia.mule.runtime.gw.model.contracts;

public class HashedClientFactory implements ClientFactory {

  private String algorithm;

  public HashedClientFactory(String algorithm) {
    this.algorithm = algorithm;
  }

  @Override
  public ValidatableClient create(String clientId, String clientSecret, String clientName) {
    return new HashedClient(clientId, clientSecret, clientName, algorithm);
  }

}
