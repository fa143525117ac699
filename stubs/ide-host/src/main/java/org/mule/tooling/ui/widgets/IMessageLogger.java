// Stand-in for org.mule.tooling.ui.widgets.IMessageLogger (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.widgets;

public interface IMessageLogger {
  default java.lang.Object clearWarningMessage() { return null; }
  default java.lang.Object showErrorMessage(java.lang.Object p0) { return null; }
  default java.lang.Object showErrorMessage(java.lang.String p0) { return null; }
  default java.lang.Object showWarningMessage(java.lang.String p0) { return null; }
}
