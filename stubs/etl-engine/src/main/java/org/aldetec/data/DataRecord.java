// Stand-in for org.aldetec.data.DataRecord (the ETL engine and its designer GUI): called members only.
package org.aldetec.data;

public class DataRecord {
  public DataRecord() { }
  public DataRecord(org.aldetec.metadata.DataRecordMetadata p0) { }
  public org.aldetec.data.DataField getField(int p0) { return null; }
  public org.aldetec.data.DataField getField(java.lang.String p0) { return null; }
  public org.aldetec.metadata.DataRecordMetadata getMetadata() { return null; }
  public java.lang.Object init() { return null; }
}
