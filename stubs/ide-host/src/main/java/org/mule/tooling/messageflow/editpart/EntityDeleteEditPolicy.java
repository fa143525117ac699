// Stand-in for org.mule.tooling.messageflow.editpart.EntityDeleteEditPolicy (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.messageflow.editpart;

public class EntityDeleteEditPolicy {
  public java.lang.Object addDeleteCommandTo(java.lang.Object p0, org.eclipse.gef.commands.CompoundCommand p1) { return null; }
}
