/*
 * Checks batch jobs started from two message sources in the config. One is a flow run directly
 * with the base class's testPayload; the other is an HTTP GET to /batchAsync on a dynamically
 * chosen port. Both finish with the base class's doAssert.
 */
package com.garletia.mule.test.batch;

import static java.lang.String.format;

import org.junit.Rule;
import org.junit.Test;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.service.http.TestHttpClient;
import org.mule.tck.junit4.rule.DynamicPort;

public class BatchMessageSourceTestCase extends AbstractBatchMessageSourceTestCase {

  /**
   * Picks a free port and publishes it under "port1", which the config reads for its listener.
   */
  @Rule
  public DynamicPort httpPort = new DynamicPort("port1");

  @Rule
  public TestHttpClient httpClient = new TestHttpClient.Builder(getService(HttpService.class)).build();

  @Override
  protected String getConfigFile() {
    return "batch-message-source-config.xml";
  }

  @Test
  public void oneWay() throws Exception {
    flowRunner("oneWay").withPayload(testPayload).run();
    doAssert();
  }

  @Test
  public void httpJobASync() throws Exception {
    HttpRequest request = HttpRequest.builder()
        .uri(format("http://localhost:%d/batchAsync", httpPort.getNumber()))
        .method(HttpConstants.Method.GET)
        .build();

    // Waits at most 5000 ms for the HTTP call; the batch results are then checked by doAssert
    // rather than from the response.
    httpClient.send(request, 5000, false, null);

    doAssert();
  }
}
