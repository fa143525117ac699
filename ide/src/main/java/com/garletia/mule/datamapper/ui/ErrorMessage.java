package com.garletia.mule.datamapper.ui;

/**
 * A validation error that an editor presenter reports when its dialog is saved; the dialog shows
 * the message.
 */
public class ErrorMessage {

	private final String message;

	public ErrorMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Returns just the message, so the object can be shown directly as text.
		return message;
	}
}
