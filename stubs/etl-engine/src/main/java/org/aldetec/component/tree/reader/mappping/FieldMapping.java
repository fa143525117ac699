// Stand-in for org.aldetec.component.tree.reader.mappping.FieldMapping (the ETL engine and its designer GUI): called members only.
package org.aldetec.component.tree.reader.mappping;

public class FieldMapping extends org.aldetec.component.tree.reader.mappping.MappingElement {
  public java.lang.String getCloverField() { return null; }
  public java.util.Map<java.lang.String,java.lang.String> getNamespaceBinding() { return null; }
  public java.lang.String getNodeName() { return null; }
  public java.lang.String getXPath() { return null; }
  public java.lang.Object isTrim() { return null; }
  public java.lang.Object setCloverField(java.lang.String p0) { return null; }
  public java.lang.Object setTrim(java.lang.Boolean p0) { return null; }
  public java.lang.Object setXPath(java.lang.String p0) { return null; }
}
