// Stand-in for com.tordarel.gui.model.GraphMetadata (the ETL engine and its designer GUI): a record's metadata, its id,
// its name (the "name" property) and its fields, the first being the top-level record.
package com.tordarel.gui.model;

public class GraphMetadata extends com.tordarel.gui.model.ElementBase {
  private java.lang.String id;
  private final java.util.List<FieldMetadata> fields = new java.util.ArrayList<>();

  public GraphMetadata() { }
  public GraphMetadata(java.lang.String id) { this.id = id; }
  public GraphMetadata(java.lang.String id, org.aldetec.metadata.DataRecordMetadata p1) { this.id = id; }
  public static java.lang.String NAME_PROPERTY = "name";
  public java.lang.Object add(com.tordarel.gui.model.GraphMetadata p0) { return null; }
  public java.util.List<com.tordarel.gui.model.FieldMetadata> getFields() { return fields; }
  public java.lang.String getId() { return id; }
  public java.lang.String getLabelOrName() { return getName(); }
  public org.aldetec.metadata.DataRecordMetadata getMetadata() throws com.tordarel.gui.model.MetadataException { return null; }
  public java.lang.String getName() { Object name = getPropertyValue(NAME_PROPERTY); return name == null ? null : name.toString(); }
  public java.lang.Object remove(com.tordarel.gui.model.GraphMetadata p0) { return null; }
  public void setId(java.lang.String id) { this.id = id; }
  public void setName(java.lang.Object name) { setPropertyValue(NAME_PROPERTY, name == null ? null : new com.tordarel.gui.model.primitive.ExString(name.toString())); }
  public void setName(java.lang.String name) { setName((java.lang.Object) name); }
  public java.lang.Object setType(java.lang.String p0) { return null; }
}
