/*
 * Handler contract for ON_LOOKUP_ERROR; displayError takes a message string and clearError takes
 * nothing.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface ILookupErrorListener extends IEventHandler {
	public void displayError(String errorMessage); 
	public void clearError();
}
