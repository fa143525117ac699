// Stand-in for org.mule.tooling.messageflow.editpart.PatternEditPart (the IDE that hosts the data-mapping editor): the
// flow editor's part for a node: its model is the node's editing view (a PatternDecorator), whose entity is the node.
package org.mule.tooling.messageflow.editpart;

public interface PatternEditPart {
  default java.lang.Object getEntity() { return getModel() instanceof org.mule.tooling.model.messageflow.decorator.PatternDecorator ? ((org.mule.tooling.model.messageflow.decorator.PatternDecorator) getModel()).getEntity() : null; }
  default java.lang.Object getEntityDecorator() { return getModel(); }
  default java.lang.Object getModel() { return null; }
}
