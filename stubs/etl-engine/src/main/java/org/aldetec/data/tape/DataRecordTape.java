// generated
// Stand-in for org.aldetec.data.tape.DataRecordTape (the ETL engine and its designer GUI): called members only.
package org.aldetec.data.tape;

public class DataRecordTape {
  public DataRecordTape() { }
  public DataRecordTape(java.lang.String p0, boolean p1, boolean p2) { }
  public java.lang.Object addDataChunk() { return null; }
  public java.lang.Object close() { return null; }
  public boolean get(org.aldetec.data.DataRecord p0) { return false; }
  public int open() { return 0; }
  public java.lang.Object rewind(boolean p0) { return null; }
}
