/*
 * Wraps a given cause in a MuleException subclass and adds no message or state of its own.
 */
package com.garletia.mule.transport.sap.jco3;

import org.mule.api.MuleException;

public class SapJcoException extends MuleException {

	private static final long serialVersionUID = 1L;

	public SapJcoException(Throwable cause) {
        super(cause);
    }

}
