// Stand-in for org.mule.tooling.ui.widgets.MessageStatus (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.widgets;

public enum MessageStatus {
  ERROR;
}
