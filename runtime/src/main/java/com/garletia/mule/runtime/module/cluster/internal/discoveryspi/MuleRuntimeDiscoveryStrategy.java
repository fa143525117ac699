/*
 * Finds cluster members through an HTTP discovery service. When the mechanism is "pcf", start
 * registers this node by POSTing a JSON Cluster record of scope, host and port to the base URL.
 * discoverNodes GETs baseUrl/scope, parses a JSON array of endpoints and turns each private
 * address into a SimpleDiscoveryNode. Transport, read and parse failures are rethrown as
 * MuleRuntimeException. A non-OK status is only logged.
 */
package com.garletia.mule.runtime.module.cluster.internal.discoveryspi;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.cluster.Address;
import com.hazelcast.logging.ILogger;
import com.hazelcast.spi.discovery.AbstractDiscoveryStrategy;
import com.hazelcast.spi.discovery.DiscoveryNode;
import com.hazelcast.spi.discovery.SimpleDiscoveryNode;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.http.api.HttpConstants;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.domain.entity.ByteArrayHttpEntity;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MuleRuntimeDiscoveryStrategy extends AbstractDiscoveryStrategy {

  private static final Logger LOGGER = LoggerFactory.getLogger(MuleRuntimeDiscoveryStrategy.class);

  private final String baseUrl;
  private final String applicationScope;
  private final String discoveryType;
  /**
   * Ignores unknown JSON fields and leaves out null fields.
   */
  private final ObjectMapper objectMapper = ObjectMapperFactory.getObjectMapper();
  private final HttpClient httpClient;
  private final DiscoveryNode discoveryNode;

  public MuleRuntimeDiscoveryStrategy(DiscoveryNode discoveryNode, final ILogger logger,
                                      final Map<String, Comparable> properties, HttpClient httpClient) {
    super(logger, properties);
    this.discoveryNode = discoveryNode;
    // getOrNull gives null for an absent property; these three values stay fixed for the life of
    // the strategy.
    this.baseUrl = (String) this.getOrNull(RestServiceProperties.DISCOVERY_URL);
    this.applicationScope = (String) this.getOrNull(RestServiceProperties.CLUSTER_ID);
    this.discoveryType = (String) this.getOrNull(RestServiceProperties.DISCOVERY_MECHANISM);
    this.httpClient = httpClient;
  }

  @Override
  public Iterable<DiscoveryNode> discoverNodes() {
    // With no URL no request is sent, and the empty list means no peers are found.
    if (baseUrl == null) {
      return new ArrayList<>();
    }
    // For example, baseUrl "B" and scope "S" give "B/S"; a null scope gives "B/null".
    String uri = "%s/%s".formatted(baseUrl, applicationScope);
    HttpResponse response;
    try {
      response = httpClient.send(HttpRequest.builder().uri(uri).method(HttpConstants.Method.GET).build());
    } catch (IOException | TimeoutException e) {
      throw new MuleRuntimeException(e);
    }
    String body;
    try {
      body = new String(response.getEntity().getBytes());
    } catch (IOException e) {
      throw new MuleRuntimeException(e);
    }
    // Parsing still goes ahead after an error status, so a body that is not a JSON array ends in a
    // MuleRuntimeException below.
    if (response.getStatusCode() != HttpConstants.HttpStatus.OK.getStatusCode()) {
      LOGGER.error("Response Error for url: {} and response code: {} & response: {}", uri, response.getStatusCode(), body);
    }
    List<CustomDiscoveryEndpoints> customDiscoveryEndpoints;
    try {
      // The TypeReference keeps the element type, so Jackson builds CustomDiscoveryEndpoints
      // objects rather than maps.
      customDiscoveryEndpoints = objectMapper.readValue(body, new TypeReference<List<CustomDiscoveryEndpoints>>() {});
    } catch (IOException e) {
      throw new MuleRuntimeException(e);
    }
    List<DiscoveryNode> discoveryNodes = new ArrayList<>();
    for (DiscoveryNode node : customDiscoveryEndpoints) {
      discoveryNodes.add(mapNode(node));
    }
    return discoveryNodes;
  }

  private DiscoveryNode mapNode(DiscoveryNode node) {
    try {
      // Only the host and port of the private address are kept; the public address and properties
      // are dropped. Address may throw UnknownHostException when it cannot resolve the host.
      return new SimpleDiscoveryNode(new Address(node.getPrivateAddress().getHost(), node.getPrivateAddress().getPort()));
    } catch (UnknownHostException e) {
      throw new MuleRuntimeException(e);
    }
  }

  @Override
  public void start() {
    // Any other mechanism value, including null, skips registration.
    if ("pcf".equals(discoveryType)) {
      Address address = discoveryNode.getPrivateAddress();
      String host = address.getHost();
      int port = address.getPort();
      String clusterJson;
      try {
        clusterJson = objectMapper.writeValueAsString(new Cluster(applicationScope, host, port));
      } catch (JsonProcessingException e) {
        throw new MuleRuntimeException(e);
      }
      try {
        // The response is not inspected; only transport errors are rethrown.
        httpClient.send(HttpRequest.builder()
            .uri(baseUrl)
            .method(HttpConstants.Method.POST)
            .addHeader("Content-Type", MediaType.APPLICATION_JSON.toRfcString())
            .entity(new ByteArrayHttpEntity(clusterJson.getBytes(StandardCharsets.UTF_8)))
            .build());
      } catch (IOException | TimeoutException e) {
        throw new MuleRuntimeException(e);
      }
    }
  }

  /**
   * No cleanup is done here; the HTTP client passed in is not stopped.
   */
  @Override
  public void destroy() {}
}
