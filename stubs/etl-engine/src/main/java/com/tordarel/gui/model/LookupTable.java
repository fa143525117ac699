// generated
// Stand-in for com.tordarel.gui.model.LookupTable (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class LookupTable {
  public com.tordarel.gui.model.Connection getConnection() { return null; }
  public java.lang.String getId() { return null; }
  public org.mule.common.metadata.MetaData getMetadata() { return null; }
  public java.lang.Object getPropertyValue(java.lang.String p0) { return null; }
  public java.lang.String setPropertyValue(java.lang.String p0, com.tordarel.gui.model.primitive.ExString p1) { return null; }
}
