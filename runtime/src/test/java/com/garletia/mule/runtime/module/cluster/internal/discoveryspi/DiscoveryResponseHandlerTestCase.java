/*
 * Feeds DiscoveryResponseHandler mocked Apache HttpResponse objects and checks the
 * DiscoveryResponse it builds from the status line and the entity. Only the status code and the
 * entity are stubbed, so the handler is tested without any network call.
 */
package com.garletia.mule.runtime.module.cluster.internal.discoveryspi;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.junit.Test;

public class DiscoveryResponseHandlerTestCase {

  @Test
  public void testResponse() throws IOException {
    DiscoveryResponseHandler responseHandler = new DiscoveryResponseHandler();
    HttpResponse httpResponse = mock(HttpResponse.class);
    StatusLine statusLine = mock(StatusLine.class);
    when(httpResponse.getStatusLine()).thenReturn(statusLine);
    when(statusLine.getStatusCode()).thenReturn(200);
    // A null entity, as for a response with no body, must give a null JSON body rather than fail.
    when(httpResponse.getEntity()).thenReturn(null);

    DiscoveryResponse expected = responseHandler.handleResponse(httpResponse);

    assertThat(expected.isSuccessful(), is(true));
    assertThat(expected.getJsonBody(), nullValue());
    // The status code is copied through unchanged.
    assertThat(expected.getStatus(), is(200));
  }

  @Test
  public void nonSuccessfulResponse() throws IOException {
    DiscoveryResponseHandler responseHandler = new DiscoveryResponseHandler();
    HttpResponse httpResponse = mock(HttpResponse.class);
    StatusLine statusLine = mock(StatusLine.class);
    when(httpResponse.getStatusLine()).thenReturn(statusLine);
    // Status 100 is informational, not an error, yet it must still count as unsuccessful, so
    // success is not simply the absence of a 4xx or 5xx code.
    when(statusLine.getStatusCode()).thenReturn(100);
    when(httpResponse.getEntity()).thenReturn(null);

    DiscoveryResponse expected = responseHandler.handleResponse(httpResponse);

    assertThat(expected.isSuccessful(), is(false));
  }
}
