package com.garletia.mule.runtime.gw.api.service;

import com.garletia.mule.runtime.gw.api.key.ApiKey;

/**
 * Told when an API starts or stops needing its contracts, so they can be fetched ahead of use.
 */
public interface ApiContractsPrefetch {

  /**
   * Returns a prefetch, so calls can be chained.
   */
  ApiContractsPrefetch contractsRequired(ApiKey apiKey);

  ApiContractsPrefetch noContractsRequired(ApiKey apiKey);
}
