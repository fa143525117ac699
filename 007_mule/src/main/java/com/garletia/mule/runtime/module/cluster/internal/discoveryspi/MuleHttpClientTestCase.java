/*
 * Exercises MuleHttpClient.request against a scheme-less address, an unsupported method and a
 * public HTTPS site. JUnit's ExpectedException rule checks that failures surface as
 * MuleRuntimeException, with the HTTP library's exception as the cause. Two of the tests need
 * outbound network access.
 */
package com.garletia.mule.runtime.module.cluster.internal.discoveryspi;

import static com.garletia.mule.runtime.module.cluster.internal.discoveryspi.HttpMethod.DELETE;
import static com.garletia.mule.runtime.module.cluster.internal.discoveryspi.HttpMethod.GET;
import static com.garletia.mule.runtime.module.cluster.internal.discoveryspi.HttpMethod.POST;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.core.IsInstanceOf.instanceOf;
import static org.junit.rules.ExpectedException.none;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mule.runtime.api.exception.MuleRuntimeException;

public class MuleHttpClientTestCase {

  @Rule
  public ExpectedException thrown = none();

  @Test
  public void toLocalhostError() {
    MuleHttpClient muleHttpClient = new MuleHttpClient();
    thrown.expect(MuleRuntimeException.class);
    thrown.expectCause(instanceOf(ClientProtocolException.class));
    muleHttpClient.request("127.0.0.1", GET, "hello world");
  }

  @Test
  public void wrongHttpMethod() {
    MuleHttpClient muleHttpClient = new MuleHttpClient();
    thrown.expect(MuleRuntimeException.class);
    // Only the outer exception type is checked here, not its cause.
    muleHttpClient.request("127.0.0.1", DELETE, "hello world");
  }

  @Test
  public void toSalesforce() {
    MuleHttpClient muleHttpClient = new MuleHttpClient();
    DiscoveryResponse discoveryResponse = muleHttpClient.request("https://salesforce.com", GET, "hello world");
    // A plain GET to the site is expected to end with status 200.
    assertThat(discoveryResponse.isSuccessful(), is(true));
    assertThat(discoveryResponse.getStatus(), is(200));
  }

  @Test
  public void postToSalesforce() {
    MuleHttpClient muleHttpClient = new MuleHttpClient();
    thrown.expect(MuleRuntimeException.class);
    // The error status for the POST is expected to arrive as an HttpResponseException cause, not
    // as an unsuccessful DiscoveryResponse.
    thrown.expectCause(instanceOf(HttpResponseException.class));
    muleHttpClient.request("https://salesforce.com", POST, "hello world");
  }
}
