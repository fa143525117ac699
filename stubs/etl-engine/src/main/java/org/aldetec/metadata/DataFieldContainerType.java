// Stand-in for org.aldetec.metadata.DataFieldContainerType (the ETL engine and its designer GUI): called members only.
package org.aldetec.metadata;

public enum DataFieldContainerType {
  LIST, SINGLE;
  public static DataFieldContainerType fromString(java.lang.String name) { return valueOf(name.toUpperCase()); }
}
