// Stand-in for org.aldetec.component.tree.writer.model.design.Value (the ETL engine and its designer GUI): called members only.
package org.aldetec.component.tree.writer.model.design;

public class Value extends org.aldetec.component.tree.writer.model.design.AbstractNode {
  public Value() { }
  public Value(org.aldetec.component.tree.writer.model.design.ContainerNode p0) { }
}
