// generated
// Stand-in for org.mule.tooling.ui.widgets.tree.StudioFilteredTree (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.widgets.tree;

public class StudioFilteredTree {
  public StudioFilteredTree() { }
  public StudioFilteredTree(org.eclipse.swt.widgets.Composite p0, int p1, org.eclipse.ui.dialogs.PatternFilter p2) { }
  public java.lang.Object filterText;
  public org.eclipse.jface.viewers.TreeViewer getViewer() { return null; }
  public void updateToolbar(boolean p0) {  }
}
