/*
 * Handler contract for ON_ERROR. Errors and warnings each arrive with an ErrorCode, tab name,
 * title and cause, while noError carries only the ErrorCode.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.editor.association.ErrorDescription;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IErrorThrownListener extends IEventHandler {
	public void errorThrown(ErrorDescription.ErrorCode errorCode, String tabName, String title, Throwable cause);
	public void warningThrown(ErrorDescription.ErrorCode errorCode, String tabName, String title, Throwable cause);
	public void noError(ErrorDescription.ErrorCode errorCode);
}
