package com.garletia.mule.runtime.gw.api.service;

import com.garletia.mule.runtime.gw.api.ApiContracts;
import com.garletia.mule.runtime.gw.api.ApiContractsSupplier;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.exception.UnknownAPIException;

import java.util.List;

import org.mule.runtime.api.service.Service;

/**
 * A Service that enables the system to apply contract application verifications during an API invocation.
 */
public interface ContractService extends Service {

  /**
   * Set a supplier to provide locally registered APIs.
   *
   * @param contractSupplier a {@link ApiContractsSupplier} to access API contract information
   * @return a {@link ContractService} configured with the {@link ApiContractsSupplier}
   */
  ContractService contractSupplier(ApiContractsSupplier contractSupplier);

  /**
   * Set a prefetch to be told when tracked APIs start or stop needing their contracts.
   *
   * @param contractPrefetch a {@link ApiContractsPrefetch}
   * @return a {@link ContractService} configured with the {@link ApiContractsPrefetch}
   */
  ContractService contractPrefetch(ApiContractsPrefetch contractPrefetch);

  /**
   * Provides the {@link ApiContracts} for the registered API matching the provided {@link ApiKey}.
   *
   * @param apiKey the API key that identifies an API registered in the service.
   * @return the related {@link ApiContracts}
   * @throws UnknownAPIException if the API identified by the key doesn't exist
   */
  ApiContracts contracts(ApiKey apiKey) throws UnknownAPIException;

  /**
   * Add an API or contract to be tracked by the service.
   *
   * @param key the API key
   * @param name the contract id
   *
   * @return the service.
   */
  ContractService track(ApiKey key, String name);

  /**
   * Remove an API or contract from being tracked by the service.
   *
   * @param key the API key
   * @param name the contract id
   *
   * @return the service.
   */
  ContractService untrack(ApiKey key, String name);

  /**
   * Fetch a list of tracked APIs.
   *
   * @return a list of tracked API keys.
   */
  List<ApiKey> trackedApis();
}
