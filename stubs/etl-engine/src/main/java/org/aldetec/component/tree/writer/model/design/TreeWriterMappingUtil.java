// Stand-in for org.aldetec.component.tree.writer.model.design.TreeWriterMappingUtil (the ETL engine and its designer GUI): called members only.
package org.aldetec.component.tree.writer.model.design;

public class TreeWriterMappingUtil {
  public static org.aldetec.component.tree.writer.model.design.ContainerNode getFirstContainerNode(java.lang.String p0, org.aldetec.component.tree.writer.model.design.ContainerNode p1) { return null; }
  public static boolean isNamespacePrefixAvailable(org.aldetec.component.tree.writer.model.design.ContainerNode p0, java.lang.String p1) { return false; }
}
