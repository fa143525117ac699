// Stand-in for org.aldetec.component.tree.writer.model.design.CollectionNode (the ETL engine and its designer GUI): called members only.
package org.aldetec.component.tree.writer.model.design;

public class CollectionNode extends org.aldetec.component.tree.writer.model.design.ContainerNode {
  public CollectionNode() { }
  public CollectionNode(org.aldetec.component.tree.writer.model.design.ContainerNode p0) { }
}
