/*
 * Builds the contracts holder for one API, choosing from runtime configuration whether contracts
 * live only in memory or are also written to a repository. When persistence is on, an in-memory
 * StandaloneApiContracts is wrapped by PersistentApiContracts, so reads are served from memory and
 * writes go to both. repository() then picks the repository stack from the gateway security
 * settings. Each call builds fresh configuration objects, so settings are read at creation time.
 */
package com.garletia.mule.runtime.gw.model.contracts;

import com.garletia.mule.runtime.gw.api.config.GatewaySecurityConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.config.ContractsRepositoryConfiguration;
import com.garletia.mule.runtime.gw.internal.encryption.RuntimeEncrypterFactory;
import com.garletia.mule.runtime.gw.model.contracts.repository.CompactContractsRepository;
import com.garletia.mule.runtime.gw.model.contracts.repository.ContractRepository;
import com.garletia.mule.runtime.gw.model.contracts.repository.EncryptedContractsRepository;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;
import com.garletia.mule.runtime.gw.model.contracts.repository.NotEncryptedContractRepository;
import com.garletia.mule.runtime.gw.notification.ApiContractsListener;

import java.util.List;

public class ApiContractsFactory {

  public static ShardedApiContracts create(ApiKey apiKey, List<ApiContractsListener> apiContractsListeners) {
    // The same listener list goes to the in-memory holder in both branches, so notifications come
    // from it whether or not persistence is on.
    if (disablePersistence()) {
      return new StandaloneApiContracts(apiKey, apiContractsListeners);
    } else {
      return new PersistentApiContracts(apiKey, new StandaloneApiContracts(apiKey, apiContractsListeners), repository());
    }
  }

  private static boolean disablePersistence() {
    return !new ContractsRepositoryConfiguration().getContractsRepositoryEnabled();
  }

  private static ContractRepository repository() {
    // Encrypted storage is used only when encryption is enabled and client hashing is off; every
    // other combination wraps the MapDB store in NotEncryptedContractRepository instead.
    return useEncryptedRepository()
      ? new CompactContractsRepository(new EncryptedContractsRepository(new MapDBContractRepository(),
                                                                        RuntimeEncrypterFactory
                                                                            .createDefaultRuntimeEncrypter()))
      : new NotEncryptedContractRepository(new MapDBContractRepository(),
                                           RuntimeEncrypterFactory.createDefaultRuntimeEncrypter());
  }

  private static boolean useEncryptedRepository() {
    GatewaySecurityConfiguration securityConfiguration = new GatewaySecurityConfiguration();
    return securityConfiguration.isEncryptionEnabled() && !securityConfiguration.hashClients();
  }

}
