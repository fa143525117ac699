package com.garletia.mule.runtime.gw.api.config;

/**
 * Settings of the platform services the gateway uses: whether a policy's configuration is validated against its
 * template's specification, from {@code -Danypoint.platform.validate_policy_schemas} (true by default).
 */
public class PlatformServicesConfiguration extends RuntimeConfiguration {

  public static final String VALIDATE_SCHEMAS = "anypoint.platform.validate_policy_schemas";

  public boolean getValidateSchemas() {
    // Any value other than "true", such as "yes", turns validation off.
    return parseBooleanOrDefault(VALIDATE_SCHEMAS, true);
  }
}
