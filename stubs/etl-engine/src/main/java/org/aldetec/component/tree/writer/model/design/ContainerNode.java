// Stand-in for org.aldetec.component.tree.writer.model.design.ContainerNode (the ETL engine and its designer GUI): called members only.
package org.aldetec.component.tree.writer.model.design;

public class ContainerNode extends org.aldetec.component.tree.writer.model.design.AbstractNode {
  public java.lang.Object addNamespace(int p0, java.lang.String p1, java.lang.String p2) { return null; }
  public java.util.List<org.aldetec.component.tree.writer.model.design.AbstractNode> getChildren() { return null; }
  public java.util.List<org.aldetec.component.tree.writer.model.design.Namespace> getNamespaces() { return null; }
  public java.lang.Object removeNamespace(int p0) { return null; }
  public java.lang.Object setProperty(java.lang.String p0, java.lang.String p1) { return null; }
}
