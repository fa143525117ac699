/*
 * Fires a notification named transaction-id, with empty meta-data, whose transaction id is the
 * configured id trimmed and evaluated as an expression against the message.
 */
package com.garletia.mule.tracking.event;

import java.util.HashMap;

import org.mule.api.MuleEvent;

public class TransactionMessageProcessor extends AbstractEventNotificationFiringMessageProcessor {

	protected String id;

	@Override
	protected final EventNotification createNotification(MuleEvent event) {
		return createNotification(event, "transaction-id", id, new HashMap<String, String>());
	}

	public final void setId(String transactionId) {
		id = transactionId;
	}
}
