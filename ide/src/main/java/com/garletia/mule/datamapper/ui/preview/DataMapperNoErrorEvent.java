/*
 * Signals on the ON_ERROR bus type that the condition with the given error code no longer applies,
 * by calling noError on each listener.
 */
package com.garletia.mule.datamapper.ui.preview;

import com.garletia.mule.datamapper.ui.editor.association.ErrorDescription;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IErrorThrownListener;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public final class DataMapperNoErrorEvent implements IEvent<IErrorThrownListener> {

    private ErrorDescription.ErrorCode code;
    
	public DataMapperNoErrorEvent(ErrorDescription.ErrorCode code) {
	    this.code = code;
	}

	public EventType<IErrorThrownListener> getAssociatedType() {
		return DataMapperEventTypes.ON_ERROR;
	}

	/**
	 * Only the code travels with this event; listeners get no title, message or cause.
	 */
	@Override
	public void dispatch(IErrorThrownListener handler) {
		handler.noError(code);
	}
}
