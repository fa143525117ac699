// Stand-in for org.aldetec.component.tree.writer.model.design.CDataSection (the ETL engine and its designer GUI): called members only.
package org.aldetec.component.tree.writer.model.design;

public class CDataSection extends org.aldetec.component.tree.writer.model.design.AbstractNode {
  public CDataSection() { }
  public CDataSection(org.aldetec.component.tree.writer.model.design.ContainerNode p0) { }
}
