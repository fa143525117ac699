// Stand-in for org.mule.tooling.core.model.MuleProjectKind (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core.model;

public enum MuleProjectKind {
  APPLICATION;
  public java.lang.Object adapt(java.lang.Object p0) { return null; }
  public java.lang.Object adapt(org.mule.tooling.core.model.IMuleProject p0) { return null; }
}
