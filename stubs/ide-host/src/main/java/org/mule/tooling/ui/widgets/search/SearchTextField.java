// Stand-in for org.mule.tooling.ui.widgets.search.SearchTextField (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.widgets.search;

public class SearchTextField extends org.eclipse.swt.widgets.Text {
  public SearchTextField(org.eclipse.swt.widgets.Composite parent, java.lang.String message) { super(parent, org.eclipse.swt.SWT.SEARCH | org.eclipse.swt.SWT.ICON_CANCEL); setMessage(message); }
  @Override protected void checkSubclass() { }
}
