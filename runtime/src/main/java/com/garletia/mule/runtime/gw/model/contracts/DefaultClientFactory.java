/*
 * Produces a PlainClient from the given id, secret and name, with no hashing applied here.
 */
package com.garletia.mule.runtime.gw.model.contracts;

public class DefaultClientFactory implements ClientFactory {

  @Override
  public ValidatableClient create(String clientId, String clientSecret, String clientName) {
    return new PlainClient(clientId, clientSecret, clientName);
  }

}
