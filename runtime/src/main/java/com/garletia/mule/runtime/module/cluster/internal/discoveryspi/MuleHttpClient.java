/*
 * Sends discovery HTTP requests through the Apache fluent API. request calls executeRequest, logs
 * replies that are not 2xx, and turns IOExceptions into unchecked MuleRuntimeExceptions.
 * executeRequest picks the verb and passes the response to DiscoveryResponseHandler.
 */
package com.garletia.mule.runtime.module.cluster.internal.discoveryspi;

import java.io.IOException;

import org.apache.http.client.fluent.Request;
import org.apache.http.entity.ContentType;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleHttpClient {

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleHttpClient.class);

  public DiscoveryResponse request(String uri, HttpMethod httpMethod, String body) {
    try {
      DiscoveryResponse discoveryResponse = executeRequest(uri, httpMethod, body);
      if (!discoveryResponse.isSuccessful()) {
        LOGGER.error("Response Error for url: {} and response code: {} & response: {}",
                     uri, discoveryResponse.getStatus(), discoveryResponse.getJsonBody());
      }
      return discoveryResponse;
    } catch (IOException e) {
      // Wraps I/O failures, including an HttpResponseException from the handler, so callers need
      // not declare IOException.
      throw new MuleRuntimeException(e);
    }
  }

  public DiscoveryResponse executeRequest(final String uri, HttpMethod httpMethod, String body) throws IOException {
    DiscoveryResponseHandler discoveryResponseHandler = new DiscoveryResponseHandler();

    switch (httpMethod) {
      case GET:
        return Request.Get(uri).execute()
            .handleResponse(discoveryResponseHandler);
      case POST:
        // The body is sent with a JSON content type; the GET branch ignores the body argument.
        return Request.Post(uri).bodyString(body, ContentType.APPLICATION_JSON).execute()
            .handleResponse(discoveryResponseHandler);
      // PATCH and DELETE reach this branch and fail without sending anything.
      default:
        throw new MuleRuntimeException(new Exception(String.format("Unhandled %s request", httpMethod)));
    }
  }
}
