// Stand-in for org.mule.tooling.ui.common.FileChooserComposite (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.common;

public class FileChooserComposite {
  public FileChooserComposite() { }
  public FileChooserComposite(org.eclipse.swt.widgets.Composite p0, int p1) { }
  public java.lang.Object addSelectionListener(java.lang.Object p0) { return null; }
  public java.lang.String getFilePath() { return null; }
  public java.lang.Object setFilePath(java.lang.String p0) { return null; }
  public java.lang.Object setLayoutData(org.eclipse.swt.layout.GridData p0) { return null; }
}
