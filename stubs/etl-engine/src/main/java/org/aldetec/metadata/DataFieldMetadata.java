// Stand-in for org.aldetec.metadata.DataFieldMetadata (the ETL engine and its designer GUI): called members only.
package org.aldetec.metadata;

public class DataFieldMetadata {
  public DataFieldMetadata() { }
  public DataFieldMetadata(java.lang.String p0, java.lang.String p1, java.lang.String p2) { }
  public static java.lang.String INTEGER_FIELD;
}
