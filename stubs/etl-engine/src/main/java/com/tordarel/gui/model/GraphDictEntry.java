// Stand-in for com.tordarel.gui.model.GraphDictEntry (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class GraphDictEntry {
  public GraphDictEntry() { }
  public GraphDictEntry(java.lang.String p0) { }
  public java.lang.String getId() { return null; }
  public boolean getInput() { return false; }
  public java.lang.String getName() { return null; }
  public boolean getOutput() { return false; }
  public java.lang.String getType() { return null; }
  public java.util.Properties getValue() { return null; }
  public java.lang.Object setInput(boolean p0) { return null; }
  public java.lang.Object setName(java.lang.Object p0) { return null; }
  public java.lang.Object setName(java.lang.String p0) { return null; }
  public java.lang.Object setOutput(boolean p0) { return null; }
  public java.lang.String setPropertyValue(java.lang.String p0, java.lang.String p1) { return null; }
  public java.lang.Object setType(java.lang.Object p0) { return null; }
  public java.lang.Object setType(java.lang.String p0) { return null; }
  public java.lang.Object setValue(java.util.Properties p0) { return null; }
}
