// Stand-in for org.mule.tooling.ui.widgets.MessageLogger (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.widgets;

public class MessageLogger implements org.mule.tooling.ui.widgets.IMessageLogger {
  public MessageLogger() { }
  public MessageLogger(org.eclipse.swt.widgets.Composite p0, int p1) { }
  public java.lang.Object addStatusChangeListener(java.lang.Object p0) { return null; }
  public java.lang.Object setLayoutData(org.eclipse.swt.layout.GridData p0) { return null; }
  public java.lang.Object showErrorMessage(java.lang.Object p0) { return null; }
  public java.lang.Object showErrorMessage(java.lang.String p0) { return null; }
}
