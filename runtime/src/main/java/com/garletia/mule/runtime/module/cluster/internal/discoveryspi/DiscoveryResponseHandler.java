/*
 * Turns an Apache HttpClient response into a DiscoveryResponse by pairing the status line's code
 * with the body read as text.
 */
package com.garletia.mule.runtime.module.cluster.internal.discoveryspi;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.impl.client.BasicResponseHandler;

public class DiscoveryResponseHandler implements ResponseHandler<DiscoveryResponse> {

  @Override
  public DiscoveryResponse handleResponse(HttpResponse httpResponse) throws IOException {
    BasicResponseHandler contentHandler = new BasicResponseHandler();
    // BasicResponseHandler returns the body as a string and throws HttpResponseException, an
    // IOException, for statuses of 300 or above.
    return new DiscoveryResponse(httpResponse.getStatusLine().getStatusCode(), contentHandler.handleResponse(httpResponse));
  }
}
