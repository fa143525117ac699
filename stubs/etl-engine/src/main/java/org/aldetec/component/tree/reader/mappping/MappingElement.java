// Stand-in for org.aldetec.component.tree.reader.mappping.MappingElement (the ETL engine and its designer GUI): called members only.
package org.aldetec.component.tree.reader.mappping;

public class MappingElement {
  public java.lang.Object addDefaultNamespace(java.lang.String p0) { return null; }
  public java.lang.Object addNamespaceBinding(java.lang.String p0, java.lang.String p1) { return null; }
  public java.util.Map<java.lang.String,java.lang.String> getNamespaceBinding() { return null; }
}
