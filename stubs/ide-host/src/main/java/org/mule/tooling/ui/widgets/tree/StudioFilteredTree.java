// Stand-in for org.mule.tooling.ui.widgets.tree.StudioFilteredTree (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.widgets.tree;

public class StudioFilteredTree extends org.eclipse.ui.dialogs.FilteredTree {
  public StudioFilteredTree(org.eclipse.swt.widgets.Composite parent, int style, org.eclipse.ui.dialogs.PatternFilter filter) { super(parent, style, filter, true, true); }
}
