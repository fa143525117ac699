/*
 * Event that carries a newly added CSV delimiter policy to custom-delimiter handlers on the event
 * bus.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.graph.ICSVFormatProperties;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class DelimiterAddedEvent implements IEvent<ICustomDelimiterEventHandler> {
	private ICSVFormatProperties.IDelimiterPolicy newDelimiter;

	public DelimiterAddedEvent(ICSVFormatProperties.IDelimiterPolicy newDelimiter){
		this.newDelimiter = newDelimiter;
	}

	/**
	 * Binds the event to ON_CUSTOM_DELIMITER_ADDED, the type the bus uses to pick its handlers.
	 */
	public EventType<ICustomDelimiterEventHandler> getAssociatedType() {
		return DataMapperEventTypes.ON_CUSTOM_DELIMITER_ADDED;
	}

	@Override
	public void dispatch(ICustomDelimiterEventHandler handler) {
		handler.handle(newDelimiter);
	}

}
