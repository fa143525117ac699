package com.garletia.mule.runtime.gw.api.client;

/**
 * Where applications' OAuth providers look up client applications: by id, or by id with its secret checked.
 */
public interface ClientsRepository {

  /**
   * Looking up by id alone can be turned off, failing with status 400.
   */
  CoreServicesClient getBy(String id) throws ClientsRepositoryException;

  CoreServicesClient getBy(String id, String secret) throws ClientsRepositoryException;
}
