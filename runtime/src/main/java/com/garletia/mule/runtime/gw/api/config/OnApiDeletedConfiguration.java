package com.garletia.mule.runtime.gw.api.config;

/**
 * What happens to an API the platform no longer knows, from {@code -Danypoint.platform.policies.on_api_deleted}:
 * "BLOCK_API" blocks it (its policies removed), "KEEP_API" keeps it running with the policies it has. Unset, a
 * strict gatekeeper blocks it and otherwise it is kept.
 */
public class OnApiDeletedConfiguration {

  public static final String ON_API_DELETED = "anypoint.platform.policies.on_api_deleted";

  private final GateKeeperConfiguration gateKeeperConfiguration;

  public OnApiDeletedConfiguration(GateKeeperConfiguration gateKeeperConfiguration) {
    this.gateKeeperConfiguration = gateKeeperConfiguration;
  }

  public boolean shouldBlock() {
    String value = System.getProperty(ON_API_DELETED);
    // A blank value counts as unset.
    if (value == null || value.trim().isEmpty()) {
      return gateKeeperConfiguration.isStrict();
    }
    // Any other value, a typo such as "block" included, keeps the API.
    return "BLOCK_API".equalsIgnoreCase(value.trim());
  }
}
