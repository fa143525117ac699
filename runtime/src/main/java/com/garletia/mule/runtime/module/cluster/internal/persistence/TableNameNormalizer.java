package com.garletia.mule.runtime.module.cluster.internal.persistence;

/**
 * Normalize a proposed table name
 */
class TableNameNormalizer {

  public static final String MULE_TABLE_PREFIX = "mule_";

  private TableNameNormalizer() {

  }

  /**
   * Transforms a proposed name into a valid table name
   */
  public static String normalize(String tableName) {
    // Prefixes, normalizes, then swaps slashes, e.g. "app/Map-1" becomes "mule_app_map_1".
    return MapNameNormalizer.normalize(MULE_TABLE_PREFIX.concat(tableName)).replace("/", "_");
  }
}
