// generated
// Stand-in for org.aldetec.metadata.DataFieldContainerType (the ETL engine and its designer GUI): called members only.
package org.aldetec.metadata;

public class DataFieldContainerType {
  public static java.lang.String LIST;
  public static java.lang.String SINGLE;
  public static org.aldetec.metadata.DataFieldContainerType fromString(java.lang.Object p0) { return null; }
  public java.lang.String name() { return null; }
}
