// Stand-in for org.mule.tooling.ui.widgets.IMessageStatusChangedListener (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.widgets;

public interface IMessageStatusChangedListener {
}
