// Stand-in for org.mule.tooling.metadata.staticTypes.Type (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.metadata.staticTypes;

public interface Type {
  public static final java.lang.String STRING = null;
  default org.eclipse.swt.graphics.Image getImage() { return null; }
  default java.lang.Object getJavaType() { return null; }
  default java.lang.String getLabel() { return null; }
  default java.lang.Object getTypeId() { return null; }
  default java.lang.Object getValue() { return null; }
  default java.lang.Object visit(java.lang.Object p0) { return null; }
}
