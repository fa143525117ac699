package com.garletia.mule.runtime.module.cluster.api.persistence.query;

/**
 * Turns the name of a map's table into the name used in the database. Implementations need a public no-argument
 * constructor: they are named by class in the cluster settings.
 */
public interface TableNameTransformerStrategy {

  String transformTableName(String tableName);
}
