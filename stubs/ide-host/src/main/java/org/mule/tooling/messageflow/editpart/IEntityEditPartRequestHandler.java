// Stand-in for org.mule.tooling.messageflow.editpart.IEntityEditPartRequestHandler (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.messageflow.editpart;

public interface IEntityEditPartRequestHandler {
  default boolean handleReadAccessRequest(org.mule.tooling.messageflow.editpart.EntityEditPart< ? > p0, org.eclipse.gef.Request p1) { return false; }
  default boolean handleWriteAccessRequest(org.mule.tooling.messageflow.editpart.EntityEditPart< ? > p0, org.eclipse.gef.Request p1, org.eclipse.gef.commands.CompoundCommand p2) { return false; }
  default boolean handlesRequestFor(org.mule.tooling.messageflow.editpart.EntityEditPart< ? > p0) { return false; }
}
