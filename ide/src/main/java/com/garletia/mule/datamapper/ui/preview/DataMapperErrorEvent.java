/*
 * Carries an error's code, title, message and cause on the event bus under the ON_ERROR type, and
 * hands them unchanged to each IErrorThrownListener through errorThrown.
 */
package com.garletia.mule.datamapper.ui.preview;

import com.garletia.mule.datamapper.ui.editor.association.ErrorDescription;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IErrorThrownListener;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public final class DataMapperErrorEvent implements IEvent<IErrorThrownListener> {

	private final Throwable t;
	private String title;
	private String message;
	private ErrorDescription.ErrorCode code;

	public DataMapperErrorEvent(ErrorDescription.ErrorCode code, String title, String message, Throwable t) {
		this.code = code;
		this.title = title;
		this.message = message;
		this.t = t;
	}

	public EventType<IErrorThrownListener> getAssociatedType() {
		return DataMapperEventTypes.ON_ERROR;
	}

	/**
	 * ON_ERROR is shared with the warning and no-error events, so which listener callback runs is
	 * chosen here: errorThrown.
	 */
	@Override
	public void dispatch(IErrorThrownListener handler) {
		handler.errorThrown(code, title, message, t);
	}
}
