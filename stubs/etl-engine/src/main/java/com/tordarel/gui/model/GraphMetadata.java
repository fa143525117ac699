// Stand-in for com.tordarel.gui.model.GraphMetadata (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class GraphMetadata extends com.tordarel.gui.model.ElementBase {
  public GraphMetadata() { }
  public GraphMetadata(java.lang.String p0) { }
  public GraphMetadata(java.lang.String p0, org.aldetec.metadata.DataRecordMetadata p1) { }
  public static java.lang.String NAME_PROPERTY;
  public java.lang.Object add(com.tordarel.gui.model.GraphMetadata p0) { return null; }
  public java.util.List<com.tordarel.gui.model.FieldMetadata> getFields() { return null; }
  public java.lang.String getId() { return null; }
  public java.lang.String getLabelOrName() { return getName(); }
  public org.aldetec.metadata.DataRecordMetadata getMetadata() throws com.tordarel.gui.model.MetadataException { return null; }
  public java.lang.String getName() { return null; }
  public java.lang.Object remove(com.tordarel.gui.model.GraphMetadata p0) { return null; }
  public java.lang.Object setId(java.lang.String p0) { return null; }
  public java.lang.Object setName(java.lang.Object p0) { return null; }
  public java.lang.Object setName(java.lang.String p0) { return null; }
  public java.lang.Object setType(java.lang.String p0) { return null; }
}
