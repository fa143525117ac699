package com.garletia.mule.runtime.module.cluster.internal.persistence.query;

/**
 * Dialect names as given in the cluster settings, each paired with one of the query builder strategies.
 */
public enum QueryBuilderStrategyEnum {

  /**
   * The strategy names are the lower-case strings used in the settings, not the constant names.
   */
  MYSQL("mysql"), POSTGRESQL("postgresql"), MSSQL("mssql"), DEFAULT("default");

  private final String strategyName;

  QueryBuilderStrategyEnum(String strategyName) {
    this.strategyName = strategyName;
  }

  public String getStrategyName() {
    return strategyName;
  }
}
