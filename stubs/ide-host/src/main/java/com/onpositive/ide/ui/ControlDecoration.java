// Stand-in for com.onpositive.ide.ui.ControlDecoration (the IDE that hosts the data-mapping editor): called members only.
package com.onpositive.ide.ui;

public class ControlDecoration {
  public ControlDecoration() { }
  public ControlDecoration(org.eclipse.swt.widgets.Label p0, int p1) { }
  public java.lang.Object setDescriptionText(java.lang.String p0) { return null; }
  public java.lang.Object setImage(org.eclipse.swt.graphics.Image p0) { return null; }
}
