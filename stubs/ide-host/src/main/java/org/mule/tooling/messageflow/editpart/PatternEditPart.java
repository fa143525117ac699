// Stand-in for org.mule.tooling.messageflow.editpart.PatternEditPart (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.messageflow.editpart;

public interface PatternEditPart {
  default java.lang.Object getEntity() { return null; }
  default org.mule.tooling.core.model.IMuleProject getEntityDecorator() { return null; }
  default java.lang.Object getModel() { return null; }
}
