package com.garletia.mule.runtime.gw.api;

import com.garletia.mule.runtime.gw.api.key.ApiKey;

import java.util.Optional;

/**
 * Gives the contracts of a locally known API, empty when the API is not known.
 */
public interface ApiContractsSupplier {

  /**
   * An unknown API gives an empty Optional rather than an exception.
   */
  Optional<ApiContracts> getContracts(ApiKey apiKey);
}
