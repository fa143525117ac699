package com.garletia.mule.runtime.module.cluster.internal.persistence;

/**
 * Mule has more relaxed naming rules than the ones damanded on Database store, this class
 * normalizes mule names into database compliant ones
 */
public class MapNameNormalizer {


  private MapNameNormalizer() {

  }

  /**
   * Replaces hyphens and dots with underscores and lowercases, e.g. "My-App.cache" becomes
   * "my_app_cache".
   */
  public static String normalize(String mapName) {
    return mapName.replace("-", "_").replace(".", "_").toLowerCase();
  }
}
