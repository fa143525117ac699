package com.garletia.mule.runtime.module.cluster.internal.discoveryspi;

import static java.lang.String.format;
import static org.apache.http.entity.ContentType.APPLICATION_JSON;
import static org.slf4j.LoggerFactory.getLogger;

import java.io.IOException;

import org.apache.http.client.fluent.Request;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.slf4j.Logger;

/**
 * HttpClient which uses apache client in order to perform http calls
 */
public class MuleHttpClient {

  private static final Logger LOGGER = getLogger(MuleHttpClient.class);

  /**
   * Performs an HTTP request with the Apache fluent client, logging unsuccessful responses.
   *
   * @param uri         representing the request endpoint
   * @param httpMethod  request method
   * @param body        request body, only sent on POST
   * @return the response of the request
   */
  public DiscoveryResponse request(String uri, HttpMethod httpMethod, String body) {
    // Non-2xx style responses are logged but still returned, so callers must check isSuccessful
    // themselves; only I/O failures become exceptions.
    try {
      DiscoveryResponse discoveryResponse = executeRequest(uri, httpMethod, body);
      if (!discoveryResponse.isSuccessful()) {
        LOGGER.error("Response Error for url: {} and response code: {} & response: {}", uri, discoveryResponse.getStatus(), discoveryResponse.getJsonBody());
      }
      return discoveryResponse;
    } catch (IOException e) {
      // Wraps the checked IOException so callers of the discovery client see an unchecked
      // MuleRuntimeException.
      throw new MuleRuntimeException(e);
    }
  }

  /**
   * Executes the call without logging; only GET and POST are supported.
   */
  public DiscoveryResponse executeRequest(final String uri, HttpMethod httpMethod, String body) throws IOException {

    DiscoveryResponseHandler discoveryResponseHandler = new DiscoveryResponseHandler();

    switch (httpMethod) {
      case GET:
        return Request.Get(uri).execute().handleResponse(discoveryResponseHandler);
      case POST:
        // The body is sent as application/json; it is ignored for GET.
        return Request.Post(uri).bodyString(body, APPLICATION_JSON).execute().handleResponse(discoveryResponseHandler);
      default:
        // Any other HttpMethod value fails fast rather than sending an unsupported request.
        throw new MuleRuntimeException(new Exception(format("Unhandled %s request", httpMethod)));
    }
  }
}
