/*
 * Checked exception for connector errors; its four constructors only pass a message and/or cause
 * to Exception and add no state.
 */
package com.garletia.mule.transport.epic;

public class EpicBridgesConnectorException extends Exception {
	
	private static final long serialVersionUID = 1L;

	public EpicBridgesConnectorException() {
		super();
	}

	public EpicBridgesConnectorException(String message, Throwable cause) {
		super(message, cause);
	}

	public EpicBridgesConnectorException(String message) {
		super(message);
	}

	public EpicBridgesConnectorException(Throwable cause) {
		super(cause);
	}

}
