// Stand-in for org.aldetec.metadata.DataRecordMetadata (the ETL engine and its designer GUI): called members only.
package org.aldetec.metadata;

public class DataRecordMetadata {
  public DataRecordMetadata() { }
  public DataRecordMetadata(java.lang.String p0, java.lang.String p1) { }
  public static java.lang.String DELIMITED_RECORD;
  public java.lang.Object addField(org.aldetec.metadata.DataFieldMetadata p0) { return null; }
  public java.util.Map<java.lang.String, java.lang.Integer> getFieldNamesMap() { return null; }
}
