// Stand-in for org.mule.tooling.properties.widget.IMessageLoggerAware (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.properties.widget;

public interface IMessageLoggerAware {
  default void setMessageLogger(org.mule.tooling.ui.widgets.IMessageLogger p0) {  }
}
