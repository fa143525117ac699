// Stand-in for com.tordarel.gui.model.FieldMetadata (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class FieldMetadata extends com.tordarel.gui.model.ElementBase {
  public FieldMetadata() { }
  public FieldMetadata(com.tordarel.gui.model.GraphMetadata p0, com.tordarel.gui.model.FieldMetadata p1) { }
  public FieldMetadata(com.tordarel.gui.model.GraphMetadata p0, java.lang.Object p1) { }
  public FieldMetadata(java.lang.Object p0, com.tordarel.gui.model.FieldMetadata p1) { }
  public FieldMetadata(java.lang.Object p0, java.lang.Object p1) { }
  public java.util.List<com.tordarel.gui.model.FieldMetadata> getChildFields() { return null; }
  public com.tordarel.gui.model.primitive.ExString getContainerType() { return null; }
  public com.tordarel.gui.model.primitive.ExString getLabel() { return null; }
  public com.tordarel.gui.model.primitive.ExString getName() { return null; }
  public com.tordarel.gui.model.FieldMetadata getParentField() { return null; }
  public java.util.List<com.tordarel.gui.model.FieldMetadata> getParentList() { return null; }
  public com.tordarel.gui.model.GraphMetadata getParentMetadata() { return null; }
  public com.tordarel.gui.model.primitive.ExString getSize() { return null; }
  public com.tordarel.gui.model.primitive.ExString getType() { return null; }
  public java.lang.Object setContainerType(com.tordarel.gui.model.primitive.ExString p0) { return null; }
  public java.lang.Object setLabel(com.tordarel.gui.model.primitive.ExString p0) { return null; }
  public java.lang.Object setLabel(java.lang.Object p0) { return null; }
  public java.lang.Object setName(com.tordarel.gui.model.primitive.ExString p0) { return null; }
  public java.lang.Object setParentField(com.tordarel.gui.model.FieldMetadata p0) { return null; }
  public java.lang.Object setParentMetadata(com.tordarel.gui.model.GraphMetadata p0) { return null; }
  public java.lang.Object setSize(com.tordarel.gui.model.primitive.ExString p0) { return null; }
  public java.lang.Object setType(com.tordarel.gui.model.primitive.ExString p0) { return null; }
}
