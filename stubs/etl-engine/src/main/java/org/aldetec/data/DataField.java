// Stand-in for org.aldetec.data.DataField (the ETL engine and its designer GUI): called members only.
package org.aldetec.data;

public class DataField {
  public java.lang.Object getValue() { return null; }
}
