package com.garletia.mule.runtime.gw.api.config;

/**
 * The gatekeeper mode, from {@code -Danypoint.platform.gatekeeper}: "disabled", "strict" or "flexible" (the
 * default). An enabled gatekeeper blocks an API until its policies (and contracts) are ready.
 */
public class GateKeeperConfiguration {

  public static final String GATEKEEPER = "anypoint.platform.gatekeeper";

  /**
   * Any value other than "disabled", such as "off", leaves it enabled.
   */
  public boolean isEnabled() {
    return !"disabled".equals(mode());
  }

  public boolean isStrict() {
    return "strict".equals(mode());
  }

  /**
   * Read on every call; " Strict " counts as "strict".
   */
  public static String mode() {
    String mode = System.getProperty(GATEKEEPER);
    return mode == null ? "flexible" : mode.trim().toLowerCase();
  }
}
