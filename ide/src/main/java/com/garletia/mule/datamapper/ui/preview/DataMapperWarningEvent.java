/*
 * Carries a warning's code, title, message and cause on the event bus under the ON_ERROR type, and
 * hands them unchanged to each IErrorThrownListener through warningThrown.
 */
package com.garletia.mule.datamapper.ui.preview;

import com.garletia.mule.datamapper.ui.editor.association.ErrorDescription;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IErrorThrownListener;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class DataMapperWarningEvent implements IEvent<IErrorThrownListener> {

	private final Throwable t;
	private String title;
	private String message;
	private ErrorDescription.ErrorCode code;

	public DataMapperWarningEvent(ErrorDescription.ErrorCode code, String title, String message, Throwable t) {
		this.code = code;
		this.title = title;
		this.message = message;
		this.t = t;
	}

	public EventType<IErrorThrownListener> getAssociatedType() {
		return DataMapperEventTypes.ON_ERROR;
	}

	/**
	 * Sharing ON_ERROR with the error events means the same listeners receive it; only the
	 * callback differs, here warningThrown.
	 */
	@Override
	public void dispatch(IErrorThrownListener handler) {
		handler.warningThrown(code, title, message, t);
	}
}
