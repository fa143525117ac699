/*
 * Notification that carries the source Mule event, the processor that fired it, an event name, an
 * optional transaction id and a meta-data map. As a BlockingServerEvent, Mule delivers it on the
 * firing thread. Its own action code is registered when the class loads.
 */
package com.garletia.mule.tracking.event;

import java.util.Collections;
import java.util.Map;

import org.mule.api.MuleEvent;
import org.mule.api.context.notification.BlockingServerEvent;
import org.mule.context.notification.CustomNotification;

public class EventNotification extends CustomNotification implements BlockingServerEvent {

	public static final int CUSTOM_EVENT_EVENT_ACTION = 110000;
	
	static {
		// Maps the action code to the name custom event once, when the class loads, before any
		// instance is built.
		registerAction("custom event", CUSTOM_EVENT_EVENT_ACTION);
	}
	
	/**
	 * Serial version
	 */
	private static final long serialVersionUID = 1L;

	private final AbstractEventNotificationFiringMessageProcessor processor;

	private final String name;
	private final String transactionId;
	private final Map<String, String> metaDatas;

	public EventNotification(MuleEvent event, AbstractEventNotificationFiringMessageProcessor processor, String name, String transactionId, Map<String, String> metaDatas) {
		super(event, CUSTOM_EVENT_EVENT_ACTION);
		this.processor = processor;
		this.name = name;
		this.transactionId = transactionId;
		this.metaDatas = metaDatas;
	}

	@Override
	public final MuleEvent getSource() {
		// The cast holds because the only constructor passes a MuleEvent as the source.
		return (MuleEvent) super.getSource();
	}

	public final AbstractEventNotificationFiringMessageProcessor getProcessor() {
		return processor;
	}

	public final String getName() {
		return name;
	}

	public final String getTransactionId() {
		return transactionId;
	}

	public final Map<String, String> getMetaDatas() {
		// Callers get a read-only view of the map that was passed in, not a copy, so later changes
		// by its creator still show through.
		return Collections.unmodifiableMap(metaDatas);
	}
}
