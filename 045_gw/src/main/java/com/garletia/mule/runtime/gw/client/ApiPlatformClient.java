package com.garletia.mule.runtime.gw.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.client.dto.PolicyTemplateDto;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * The API platform's REST client, over HTTP, at the platform URI of the gateway settings
 * ({@link PlatformClientConfiguration#BASE_URI}). Requests carry the runtime's client id and secret.
 */
public class ApiPlatformClient {

  private static final String API_PATH = "/apigateway/ccs/v1";

  private final PlatformClientConfiguration configuration;
  private final String baseUri;
  private final String clientId;
  private final String clientSecret;
  private final HttpClient httpClient;
  private final ObjectMapper objectMapper = new ObjectMapper();
  private volatile boolean connected;
  private volatile String orgId;

  public ApiPlatformClient(PlatformClientConfiguration configuration) {
    this.configuration = configuration;
    this.baseUri = stripTrailingSlash(configuration.getPlatformUri());
    this.clientId = configuration.getClientId();
    this.clientSecret = configuration.getClientSecret();
    this.httpClient = HttpClient.newBuilder().connectTimeout(Duration.ofMillis(configuration.getConnectTimeout())).build();
  }

  /**
   * True once a request reached the platform.
   */
  public boolean isConnected() {
    return connected;
  }

  /**
   * Where the platform serves the jar and the YAML specification of a policy template.
   */
  public PolicyTemplateDto getPolicyTemplateMetadata(PolicyTemplateKey templateKey) throws IOException {
    String path = API_PATH + "/policy-templates/" + encode(templateKey.getGroupId()) + "/" + encode(templateKey.getAssetId())
        + "/" + encode(templateKey.getVersion());
    HttpResponse<InputStream> response = send(request(URI.create(baseUri + path)).GET().build());
    try (InputStream body = response.body()) {
      return objectMapper.readValue(body, PolicyTemplateDto.class);
    }
  }

  /**
   * The content of a policy template asset, from a download link the platform gave.
   */
  public InputStream downloadTemplateAsset(String link) throws IOException {
    URI uri = URI.create(link);
    if (!uri.isAbsolute()) {
      uri = URI.create(baseUri + (link.startsWith("/") ? "" : "/") + link);
    }
    return send(request(uri).GET().build()).body();
  }

  /**
   * The organization of the runtime's client credentials, as the platform tells it; asked once.
   * Null while the platform cannot be reached.
   */
  public String getOrgId() {
    if (orgId == null) {
      try (InputStream body = send(request(URI.create(baseUri + API_PATH + "/organization")).GET().build()).body()) {
        orgId = objectMapper.readTree(body).path("id").asText(null);
      } catch (IOException | RuntimeException e) {
        return null;
      }
    }
    return orgId;
  }

  /**
   * Posts serialized gateway metrics events; answers the platform's status code.
   */
  public int postMetrics(String serializedEvents) throws IOException {
    return post(API_PATH + "/metrics", serializedEvents);
  }

  /**
   * Posts a batch of analytics events (JSON) to the given analytics path; answers the platform's
   * status code.
   */
  public int postAnalytics(String path, String events) throws IOException {
    return post(path, events);
  }

  private int post(String path, String json) throws IOException {
    HttpRequest request = request(URI.create(baseUri + path)).header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8)).build();
    try {
      int statusCode = httpClient.send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
      connected = true;
      return statusCode;
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("Request to " + request.uri() + " interrupted", e);
    }
  }

  private HttpRequest.Builder request(URI uri) {
    HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(Duration.ofMillis(configuration.getReadTimeout()));
    if (clientId != null) {
      builder.header("client_id", clientId);
    }
    if (clientSecret != null) {
      builder.header("client_secret", clientSecret);
    }
    return builder;
  }

  private HttpResponse<InputStream> send(HttpRequest request) throws IOException {
    HttpResponse<InputStream> response;
    try {
      response = httpClient.send(request, HttpResponse.BodyHandlers.ofInputStream());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IOException("Request to " + request.uri() + " interrupted", e);
    }
    connected = true;
    if (response.statusCode() / 100 != 2) {
      response.body().close();
      throw new HttpResponseException(response.statusCode(),
                                      request.method() + " " + request.uri() + " answered " + response.statusCode());
    }
    return response;
  }

  private static String encode(String value) {
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private static String stripTrailingSlash(String uri) {
    return uri != null && uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
  }
}
