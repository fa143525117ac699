// generated
// Stand-in for org.aldetec.data.DataField (the ETL engine and its designer GUI): called members only.
package org.aldetec.data;

public class DataField {
  public boolean getValue() { return false; }
}
