// generated
// Stand-in for org.mule.tooling.ui.widgets.search.SearchTextField (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.widgets.search;

public class SearchTextField extends org.eclipse.swt.widgets.Text {
  public SearchTextField() { }
  public SearchTextField(java.lang.Object p0, java.lang.String p1) { }
}
