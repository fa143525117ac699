package com.garletia.mule.debugger.transport;

import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;

/**
 * Contract implemented by the Debugger Client in order to handle server
 * communication with the server.
 */
public interface IServerDebuggerProtocol {

	/**
	 * Get next server request.
	 * 
	 * @return next server request.
	 */
	IDebuggerRequest getRequest();

	/**
	 * Sends the response of a previous request, usually for a request provided
	 * by the getRequest method call.
	 * 
	 * @param response
	 *            to a previous server request
	 */
	void sendResponse(IDebuggerServerEvent response);

}
