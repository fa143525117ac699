// Stand-in for org.aldetec.metadata.DataFieldType (the ETL engine and its designer GUI): called members only.
package org.aldetec.metadata;

public enum DataFieldType {
  BOOLEAN, BYTE, DATE, DECIMAL, INTEGER, LONG, NUMBER, STRING;
  public java.lang.String getName() { return name().toLowerCase(); }
}
