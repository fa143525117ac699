// Stand-in for org.aldetec.component.tree.writer.model.design.AbstractNode (the ETL engine and its designer GUI): called members only.
package org.aldetec.component.tree.writer.model.design;

public class AbstractNode {
  public java.lang.Object setProperty(java.lang.String p0, java.lang.String p1) { return null; }
}
