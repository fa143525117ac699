package com.garletia.mule.debugger.transport;

import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.response.IDebuggerServerEvent;

/**
 * Contract implemented by the Debugger Server in order to send request to the
 * Client Debugger.
 */
public interface IClientDebuggerProtocol {

	/**
	 * Sends a request to the client
	 * 
	 * @param request
	 *            to be send
	 */
	void sendRequest(IDebuggerRequest request);

	/**
	 * Get a client response to a previous request
	 * 
	 * @return response sent by the client.
	 */
	IDebuggerServerEvent getResponse();

}
