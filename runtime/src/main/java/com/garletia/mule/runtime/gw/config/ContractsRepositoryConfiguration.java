/*
 * Supplies contract repository settings from system properties on every call. Capacity and
 * persistence go through the inherited int and boolean parse helpers with defaults of 1 and true.
 * The clients fetch mode is parsed here into an enum.
 */
package com.garletia.mule.runtime.gw.config;

import com.garletia.mule.runtime.gw.api.config.RuntimeConfiguration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContractsRepositoryConfiguration extends RuntimeConfiguration {

  private static final Logger LOGGER = LoggerFactory.getLogger(ContractsRepositoryConfiguration.class);

  private static final String CONTRACTS_REPOSITORY_CAPACITY = "anypoint.platform.contracts_repository_capacity";

  private static final int CONTRACTS_REPOSITORY_CAPACITY_DEFAULT = 1;

  private static final String CONTRACTS_PERSISTENCE_ENABLED = "anypoint.platform.contracts_persistence_enabled";

  private static final boolean CONTRACTS_PERSISTENCE_ENABLED_DEFAULT = true;

  private static final String CLIENTS_FETCH_MODE = "anypoint.platform.clients_fetch_mode";

  private static final ClientsFetchMode CLIENTS_FETCH_MODE_DEFAULT = ClientsFetchMode.LEGACY;

  public enum ClientsFetchMode {
    SHARDED, LEGACY, FALLBACK
  }

  public int getContractsRepositoryCapacity() {
    return this.parseIntOrDefault(CONTRACTS_REPOSITORY_CAPACITY, CONTRACTS_REPOSITORY_CAPACITY_DEFAULT);
  }

  public boolean getContractsRepositoryEnabled() {
    return this.parseBooleanOrDefault(CONTRACTS_PERSISTENCE_ENABLED, CONTRACTS_PERSISTENCE_ENABLED_DEFAULT);
  }

  /**
   * An absent or blank property yields LEGACY. Otherwise the trimmed value is upper-cased, so
   * "sharded" maps to SHARDED, and an unknown value such as "shard" logs a warning naming the
   * property and also falls back to LEGACY.
   */
  public ClientsFetchMode getClientsFetchMode() {
    String mode = StringUtils.trimToNull(System.getProperty(CLIENTS_FETCH_MODE));
    if (mode == null) {
      return CLIENTS_FETCH_MODE_DEFAULT;
    } else {
      try {
        return ClientsFetchMode.valueOf(mode.toUpperCase());
      } catch (IllegalArgumentException e) {
        LOGGER.warn("{} is not a valid clients fetch mode. {} will be used for {}", mode, CLIENTS_FETCH_MODE_DEFAULT,
                    CLIENTS_FETCH_MODE);
        return CLIENTS_FETCH_MODE_DEFAULT;
      }
    }

  }

}
