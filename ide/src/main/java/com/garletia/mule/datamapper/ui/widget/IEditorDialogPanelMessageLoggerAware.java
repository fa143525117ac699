/*
 * Lets a presenter receive the dialog's message logger after its editor is built.
 */
package com.garletia.mule.datamapper.ui.widget;

public interface IEditorDialogPanelMessageLoggerAware {
	public void setMessageLogger(IEditorDialogPanelMessageLogger messageLogger);
}
