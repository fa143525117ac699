// Stand-in for org.aldetec.component.tree.writer.model.design.ObjectNode (the ETL engine and its designer GUI): called members only.
package org.aldetec.component.tree.writer.model.design;

public class ObjectNode extends org.aldetec.component.tree.writer.model.design.ContainerNode {
  public ObjectNode() { }
  public ObjectNode(org.aldetec.component.tree.writer.model.design.ContainerNode p0) { }
  public java.lang.Object addAttribute(int p0, java.lang.String p1, java.lang.String p2) { return null; }
  public java.lang.Object addAttribute(int p0, org.aldetec.component.tree.writer.model.design.Attribute p1) { return null; }
  public java.lang.Object setProperty(java.lang.String p0, java.lang.String p1) { return null; }
}
