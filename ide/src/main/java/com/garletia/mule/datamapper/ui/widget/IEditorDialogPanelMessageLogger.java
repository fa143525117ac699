/*
 * Shows a message of a given type, as EditorDialogPanel does in its title area.
 */
package com.garletia.mule.datamapper.ui.widget;

public interface IEditorDialogPanelMessageLogger {
	public void logMessage(String logMessage, int type);
}
