/*
 * Creates the client that contract lookups validate against, so callers choose how its secret is
 * stored.
 */
package com.garletia.mule.runtime.gw.model.contracts;

public interface ClientFactory {

  ValidatableClient create(String clientId, String clientSecret, String clientName);

}
