package com.garletia.mule.transport.sap.jco3;

import com.garletia.mule.transport.sap.SapRequest;

/**
 * Callback invoked by the listeners for each incoming function call or IDoc list.
 */
public interface SapJcoServerHandler
{

    /**
     * Handle the request (synchronously)
     * 
     * @param request a request
     * @throws Exception an problem handling the request
     */
    public void handleRequest(SapRequest request) throws Exception;

}
