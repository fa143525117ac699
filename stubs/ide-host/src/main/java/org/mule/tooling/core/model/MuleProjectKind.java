// Stand-in for org.mule.tooling.core.model.MuleProjectKind (the IDE that hosts the data-mapping editor): the kinds of
// Mule project; adapt answers the project as one of the kind, or null when it is not one.
package org.mule.tooling.core.model;

public enum MuleProjectKind {
  APPLICATION;
  public java.lang.Object adapt(java.lang.Object project) { return project instanceof IMuleApplicationProject ? project : null; }
  public java.lang.Object adapt(org.mule.tooling.core.model.IMuleProject project) { return adapt((java.lang.Object) project); }
}
