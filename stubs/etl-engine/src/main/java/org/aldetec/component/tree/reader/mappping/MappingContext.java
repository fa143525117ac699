// Stand-in for org.aldetec.component.tree.reader.mappping.MappingContext (the ETL engine and its designer GUI): called members only.
package org.aldetec.component.tree.reader.mappping;

public class MappingContext extends org.aldetec.component.tree.reader.mappping.MappingElement {
  public java.lang.Object acceptVisitor(java.lang.Object p0) { return null; }
  public java.lang.Object addChild(org.aldetec.component.tree.reader.mappping.FieldMapping p0) { return null; }
  public java.lang.Object addChild(org.aldetec.component.tree.reader.mappping.MappingContext p0) { return null; }
  public java.lang.String[] getGeneratedKeys() { return null; }
  public java.util.Map<java.lang.String,java.lang.String> getNamespaceBinding() { return null; }
  public com.tordarel.gui.model.Port getOutputPort() { return null; }
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject getParent() { return null; }
  public java.lang.String[] getParentKeys() { return null; }
  public java.lang.String getSequenceField() { return null; }
  public java.lang.String getSequenceId() { return null; }
  public java.lang.String getXPath() { return null; }
  public java.lang.Object setGeneratedKeys(java.lang.String[] p0) { return null; }
  public java.lang.Object setOutputPort(java.lang.Integer p0) { return null; }
  public java.lang.Object setParentKeys(java.lang.String[] p0) { return null; }
  public java.lang.Object setSequenceField(java.lang.String p0) { return null; }
  public java.lang.Object setXPath(java.lang.String p0) { return null; }
}
