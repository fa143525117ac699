package com.garletia.mule.framework.api.tooling.type.override;

/**
 * Key associated to a {@link MessageMetadataType} override.
 */
public interface TypeOverrideKey {

  /**
   * Default key that never matches any name, so nothing is overridden.
   */
  TypeOverrideKey NO_OVERRIDES = name -> false;

  /**
   * True when the named field is covered by this override.
   */
  boolean matches(String name);
}
