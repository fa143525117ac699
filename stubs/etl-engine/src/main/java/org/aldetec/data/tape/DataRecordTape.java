// Stand-in for org.aldetec.data.tape.DataRecordTape (the ETL engine and its designer GUI): called members only.
package org.aldetec.data.tape;

public class DataRecordTape {
  public DataRecordTape() { }
  public DataRecordTape(java.lang.String p0, boolean p1, boolean p2) { }
  public java.lang.Object addDataChunk() throws java.io.IOException, java.lang.InterruptedException { return null; }
  public java.lang.Object close() throws java.io.IOException, java.lang.InterruptedException { return null; }
  public boolean get(org.aldetec.data.DataRecord p0) throws java.io.IOException, java.lang.InterruptedException { return false; }
  public int open() throws java.io.IOException, java.lang.InterruptedException { return 0; }
  public java.lang.Object rewind(boolean p0) throws java.io.IOException, java.lang.InterruptedException { return null; }
}
