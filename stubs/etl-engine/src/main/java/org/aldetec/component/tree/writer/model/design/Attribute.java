// Stand-in for org.aldetec.component.tree.writer.model.design.Attribute (the ETL engine and its designer GUI): called members only.
package org.aldetec.component.tree.writer.model.design;

public class Attribute extends org.aldetec.component.tree.writer.model.design.AbstractNode {
  public Attribute() { }
  public Attribute(org.aldetec.component.tree.writer.model.design.ObjectNode p0) { }
  public java.lang.Object setProperty(java.lang.String p0, java.lang.String p1) { return null; }
}
