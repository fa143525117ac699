package com.garletia.mule.runtime.gw.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.garletia.mule.runtime.gw.client.dto.ApiClientDto;
import com.garletia.mule.runtime.gw.client.dto.CoreServicesClientDto;
import com.garletia.mule.runtime.gw.client.dto.LegacyCoreServicesClientDto;
import com.garletia.mule.runtime.gw.client.dto.keepalive.KeepAliveDto;
import com.garletia.mule.runtime.gw.client.dto.PolicyTemplateDto;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;
import com.garletia.mule.runtime.gw.client.exception.ForbiddenException;
import com.garletia.mule.runtime.gw.client.exception.IncompatibleApiException;
import com.garletia.mule.runtime.gw.client.exception.HttpConnectionException;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.exception.NotFoundException;
import com.garletia.mule.runtime.gw.client.model.ApiClientsResponse;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;
import com.garletia.mule.runtime.gw.client.response.PlatformResponse;
import com.garletia.mule.runtime.gw.model.ApiTrackingInfo;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.TrackingInfo;
import com.garletia.mule.runtime.gw.policies.serialization.PolicyDefinitionSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.mule.runtime.api.util.LazyValue;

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
  private final LazyValue<HttpClient> httpClient;
  private final ObjectMapper objectMapper = new ObjectMapper();
  private final PolicyDefinitionSerializer policySerializer = new PolicyDefinitionSerializer();
  /**
   * Volatile: set by whichever thread gets an answer, read by the others.
   */
  private volatile boolean connected;
  private volatile String orgId;

  public ApiPlatformClient(PlatformClientConfiguration configuration) {
    this.configuration = configuration;
    // A trailing slash is dropped, so base plus "/apigateway/..." does not give "//".
    this.baseUri = stripTrailingSlash(configuration.getPlatformUri());
    this.clientId = configuration.getClientId();
    this.clientSecret = configuration.getClientSecret();
    // Made when first used: building it needs the default SSL context, which a FIPS start may not have.
    this.httpClient = new LazyValue<>(() -> HttpClient.newBuilder()
        .connectTimeout(Duration.ofMillis(configuration.getConnectTimeout())).build());
  }

  /**
   * True once a request reached the platform.
   */
  public boolean isConnected() {
    return connected;
  }

  /**
   * Connects to the platform: asks it for the organization of the runtime's client credentials. Fails (an
   * {@link HttpConnectionException} or {@link HttpResponseException}) when the platform cannot be reached or refuses
   * the credentials.
   */
  public void connect() {
    try {
      // Unlike getOrgId, failures here are thrown instead of turning into null.
      orgId = requestOrgId();
    } catch (IOException e) {
      throw new HttpConnectionException("Unreadable organization: " + e.getMessage(), e);
    }
  }

  /**
   * Where the platform serves the jar and the YAML specification of a policy template.
   */
  public PolicyTemplateDto getPolicyTemplateMetadata(PolicyTemplateKey templateKey) throws IOException {
    String path = API_PATH + "/policy-templates/" + encode(templateKey.getGroupId()) + "/" + encode(templateKey.getAssetId())
        + "/" + encode(templateKey.getVersion());
    // The body is closed once the metadata is read.
    try (InputStream body = sendForTemplate(request(URI.create(baseUri + path)).GET().build()).body()) {
      return objectMapper.readValue(body, PolicyTemplateDto.class);
    }
  }

  /**
   * The content of a policy template asset, from a download link the platform gave.
   */
  public InputStream downloadTemplateAsset(String link) throws IOException {
    // A relative link is resolved against the platform URI: "files/x.jar" and "/files/x.jar" both
    // give base plus "/files/x.jar".
    URI uri = URI.create(link);
    if (!uri.isAbsolute()) {
      uri = URI.create(baseUri + (link.startsWith("/") ? "" : "/") + link);
    }
    URI platform = URI.create(baseUri);
    // The runtime's client credentials go only to the platform itself.
    HttpRequest.Builder builder = platform.getScheme().equalsIgnoreCase(uri.getScheme())
        && platform.getRawAuthority().equalsIgnoreCase(uri.getRawAuthority())
            ? request(uri)
            : HttpRequest.newBuilder(uri).timeout(Duration.ofMillis(configuration.getReadTimeout()));
    // The caller owns the returned stream and must close it.
    return sendForTemplate(builder.GET().build()).body();
  }

  /**
   * An API as the platform has it: {"trackingInfo": {...}, "policies": [policy definitions], "slas": [{"id": ...,
   * "tiers": [{"maximumRequests": ..., "periodInMilliseconds": ...}]}]}, its entity tag in the ETag header. The
   * current tracking info's API entity tag is sent as If-None-Match: a 304 answer gives a response without
   * updates. 409 means the API does not fit this runtime.
   */
  public ApiResponse getApi(Long apiId, TrackingInfo current) {
    HttpRequest.Builder builder = request(URI.create(baseUri + API_PATH + "/apis/" + apiId)).GET();
    // A first fetch has no tracking info, so no If-None-Match is sent.
    if (current != null && current.getApiEntityTag() != null) {
      builder.header("If-None-Match", current.getApiEntityTag());
    }
    HttpResponse<InputStream> response;
    try {
      response = send(builder.build());
    } catch (HttpResponseException e) {
      // 409 becomes IncompatibleApiException; other failures pass through unchanged.
      if (e.statusCode() == 409) {
        throw new IncompatibleApiException(e.getMessage());
      }
      throw e;
    }
    if (response.statusCode() == 304) {
      // The 304 body is closed unread; the answer keeps the current tracking info, with no
      // policies or SLAs.
      close(response);
      return new ApiResponse(current, null, null, false);
    }
    try (InputStream body = response.body()) {
      JsonNode root = objectMapper.readTree(body);
      JsonNode info = root.path("trackingInfo");
      // The answer carries only the API's entity tag; the contract and keep-alive tags are kept
      // from the current tracking info.
      TrackingInfo trackingInfo = new ApiTrackingInfo(apiId, text(info, "instanceName"), text(info, "groupId"),
                                                      text(info, "assetId"), text(info, "version"),
                                                      text(info, "organizationId"), text(info, "environmentId"),
                                                      text(info, "endpointType"),
                                                      info.hasNonNull("legacyApiIdentifier") ? info.get("legacyApiIdentifier").asInt() : null,
                                                      response.headers().firstValue("ETag").orElse(null),
                                                      current == null ? null : current.getContractsEntityTag(),
                                                      current == null ? null : current.getKeepAliveEntityTag(),
                                                      text(info, "exchangeAssetName"), text(info, "productVersion"));
      List<PolicyDefinition> policies = new ArrayList<>();
      // A missing "policies" or "slas" field iterates as empty, giving empty lists.
      for (JsonNode policy : root.path("policies")) {
        policies.add(policySerializer.deserialize(policy));
      }
      List<Sla> slas = new ArrayList<>();
      for (JsonNode sla : root.path("slas")) {
        List<Tier> tiers = new ArrayList<>();
        for (JsonNode tier : sla.path("tiers")) {
          // Missing tier fields read as 0.
          tiers.add(new SingleTier(tier.path("maximumRequests").asInt(), tier.path("periodInMilliseconds").asLong()));
        }
        slas.add(new Sla(sla.path("id").asInt(), tiers.toArray(new Tier[0])));
      }
      return new ApiResponse(trackingInfo, new PolicySet(policies, PolicySet.PolicySetOrigin.PLATFORM), slas, true);
    } catch (IOException e) {
      // Unparseable JSON is reported as a connection failure.
      throw new HttpConnectionException("Unreadable API " + apiId + ": " + e.getMessage(), e);
    }
  }

  private static String text(JsonNode node, String field) {
    // Null for both an absent field and a JSON null.
    return node.hasNonNull(field) ? node.get(field).asText() : null;
  }

  /**
   * The clients with a contract on an API. The entity tag of the last list is sent as If-None-Match: a 304
   * answer gives a response without updates.
   */
  public ApiClientsResponse getApiClients(String organizationId, String environmentId, Long apiId, String entityTag) {
    HttpRequest.Builder builder = request(URI.create(baseUri + apiPath(organizationId, environmentId, apiId) + "/clients")).GET();
    if (entityTag != null) {
      builder.header("If-None-Match", entityTag);
    }
    HttpResponse<InputStream> response = send(builder.build());
    if (response.statusCode() == 304) {
      close(response);
      // A 304 keeps the entity tag that was sent, with no clients.
      return new ApiClientsResponse(entityTag, null, false);
    }
    try (InputStream body = response.body()) {
      List<ApiClientDto> clients = objectMapper.readValue(body, new TypeReference<List<ApiClientDto>>() {});
      return new ApiClientsResponse(response.headers().firstValue("ETag").orElse(null), clients, true);
    } catch (IOException e) {
      throw new HttpConnectionException("Unreadable clients of API " + apiId + ": " + e.getMessage(), e);
    }
  }

  /**
   * The clients of an API split in shards. The platform gets the checksum of each shard held here and the
   * manifest entity tag, and answers only the shards that changed: {"manifestEtag": ..., "shards": {shard:
   * {"checksum": ..., "clients": [...]}}}, or 304 when nothing changed (null then).
   */
  public ShardedClients getApiClientsWithSharding(String organizationId, String environmentId, Long apiId,
                                                  String entityTag, Map<String, String> checksums) {
    URI uri = URI.create(baseUri + apiPath(organizationId, environmentId, apiId) + "/clients/shards");
    HttpRequest.Builder builder = request(uri).header("Content-Type", "application/json");
    if (entityTag != null) {
      builder.header("If-None-Match", entityTag);
    }
    try {
      // The body is a JSON object from shard to checksum, for example {"s1": "abc"}.
      builder.POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(checksums)));
    } catch (IOException e) {
      // A serialization failure is unchecked here, as for the other request bodies.
      throw new IllegalArgumentException(e);
    }
    HttpResponse<InputStream> response = send(builder.build());
    if (response.statusCode() == 304) {
      close(response);
      return null;
    }
    try (InputStream body = response.body()) {
      JsonNode root = objectMapper.readTree(body);
      ShardedClients sharded = new ShardedClients(root.path("manifestEtag").asText(null));
      // Shards absent from the answer are unchanged; a missing "checksum" or "manifestEtag" reads
      // as null.
      root.path("shards").fields().forEachRemaining(shard -> {
        sharded.checksums.put(shard.getKey(), shard.getValue().path("checksum").asText(null));
        sharded.clients.put(shard.getKey(), objectMapper.convertValue(shard.getValue().path("clients"),
                                                                      new TypeReference<List<ApiClientDto>>() {}));
      });
      return sharded;
    } catch (IOException e) {
      throw new HttpConnectionException("Unreadable client shards of API " + apiId + ": " + e.getMessage(), e);
    }
  }

  /**
   * The changed shards of an API's clients: checksum and clients of each.
   */
  public static class ShardedClients {

    private final String manifestEtag;
    /**
     * Linked maps keep the order of the shards in the answer.
     */
    private final Map<String, String> checksums = new LinkedHashMap<>();
    private final Map<String, List<ApiClientDto>> clients = new LinkedHashMap<>();

    ShardedClients(String manifestEtag) {
      this.manifestEtag = manifestEtag;
    }

    public String getManifestEtag() {
      return manifestEtag;
    }

    public Map<String, String> getChecksums() {
      return checksums;
    }

    public Map<String, List<ApiClientDto>> getClients() {
      return clients;
    }
  }

  /**
   * Tells the platform that an API is alive here, with its state. The state goes with it only when it changed
   * since the last one the platform got (whose entity tag is given): otherwise the request has no body.
   */
  public void activateEndpoint(String organizationId, String environmentId, Long apiId, KeepAliveDto payload,
                               String keepAliveEntityTag) {
    URI uri = URI.create(baseUri + apiPath(organizationId, environmentId, apiId) + "/keep-alive");
    HttpRequest.Builder builder = request(uri);
    // Same tag: only the liveness goes, with no body. A null last tag never equals, so the state
    // is sent.
    if (payload.eTag().equals(keepAliveEntityTag)) {
      builder.POST(HttpRequest.BodyPublishers.noBody());
    } else {
      try {
        builder.header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofByteArray(objectMapper.writeValueAsBytes(payload)));
      } catch (IOException e) {
        throw new IllegalArgumentException(e);
      }
    }
    // The answer is not read; only its body is closed.
    close(send(builder.build()));
  }

  /**
   * A client application by its id alone, with its secret (the legacy endpoint). Any status code is answered,
   * the client only with a 2xx.
   */
  public PlatformResponse<LegacyCoreServicesClientDto> getClient(String id) {
    // Goes through exchange, not send, so 403 or 404 come back as a status instead of an
    // exception.
    return platformResponse(request(URI.create(baseUri + API_PATH + "/client-applications/" + encode(id))).GET().build(),
                            LegacyCoreServicesClientDto.class);
  }

  /**
   * A client application whose secret the platform checks: the answer says whether it was the client's. Any
   * status code is answered, the client only with a 2xx.
   */
  public PlatformResponse<CoreServicesClientDto> getClient(String id, String secret) {
    URI uri = URI.create(baseUri + API_PATH + "/client-applications/" + encode(id) + "/validation");
    byte[] body;
    try {
      body = objectMapper.writeValueAsBytes(Collections.singletonMap("secret", secret));
    } catch (IOException e) {
      throw new IllegalArgumentException(e);
    }
    return platformResponse(request(uri).header("Content-Type", "application/json")
        .POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), CoreServicesClientDto.class);
  }

  private <T> PlatformResponse<T> platformResponse(HttpRequest request, Class<T> entityType) {
    HttpResponse<InputStream> response = exchange(request);
    try (InputStream body = response.body()) {
      // A non-2xx body is closed unread by the try block.
      if (response.statusCode() / 100 != 2) {
        return new PlatformResponse<>(null, response.statusCode());
      }
      return new PlatformResponse<>(objectMapper.readValue(body, entityType), response.statusCode());
    } catch (IOException e) {
      throw new HttpConnectionException("Unreadable answer of " + request.uri() + ": " + e.getMessage(), e);
    }
  }

  private static String apiPath(String organizationId, String environmentId, Long apiId) {
    // Ids are form-encoded into the path: "a b" gives "a+b".
    return API_PATH + "/organizations/" + encode(organizationId) + "/environments/" + encode(environmentId) + "/apis/" + apiId;
  }

  private static void close(HttpResponse<InputStream> response) {
    try {
      response.body().close();
    } catch (IOException e) {
      // nothing was read
    }
  }

  /**
   * The organization of the runtime's client credentials, as the platform tells it; asked once.
   * Null while the platform cannot be reached.
   */
  public String getOrgId() {
    // Two threads may both ask; the later answer is the one kept.
    if (orgId == null) {
      try {
        orgId = requestOrgId();
      } catch (IOException | RuntimeException e) {
        return null;
      }
    }
    return orgId;
  }

  /**
   * Asks the platform for the organization of the runtime's client credentials.
   */
  private String requestOrgId() throws IOException {
    try (InputStream body = send(request(URI.create(baseUri + API_PATH + "/organization")).GET().build()).body()) {
      // An answer without "id" gives null, so the next getOrgId asks again.
      return objectMapper.readTree(body).path("id").asText(null);
    }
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
      // The body is discarded; connected is set for any status, since an answer came back.
      int statusCode = httpClient.get().send(request, HttpResponse.BodyHandlers.discarding()).statusCode();
      connected = true;
      return statusCode;
    } catch (InterruptedException e) {
      // Restores the interrupt flag that the exception cleared.
      Thread.currentThread().interrupt();
      throw new IOException("Request to " + request.uri() + " interrupted", e);
    }
  }

  private HttpRequest.Builder request(URI uri) {
    HttpRequest.Builder builder = HttpRequest.newBuilder(uri).timeout(Duration.ofMillis(configuration.getReadTimeout()));
    // Credentials that are null are not sent as headers.
    if (clientId != null) {
      builder.header("client_id", clientId);
    }
    if (clientSecret != null) {
      builder.header("client_secret", clientSecret);
    }
    return builder;
  }

  /**
   * Template calls answer their failures as {@link IOException}, as the template provider expects.
   */
  private HttpResponse<InputStream> sendForTemplate(HttpRequest request) throws IOException {
    try {
      return send(request);
    } catch (HttpResponseException e) {
      throw new IOException(e.getMessage(), e);
    }
  }

  /**
   * 2xx and 304 are answers; 404 is a {@link NotFoundException}, 403 a {@link ForbiddenException}, other codes
   * an {@link HttpResponseException}, no answer an {@link HttpConnectionException}.
   */
  private HttpResponse<InputStream> send(HttpRequest request) {
    HttpResponse<InputStream> response = exchange(request);
    int status = response.statusCode();
    // A 304 is returned like a 2xx, and the caller closes its body.
    if (status / 100 != 2 && status != 304) {
      close(response);
      String message = request.method() + " " + request.uri() + " answered " + status;
      if (status == 404) {
        throw new NotFoundException(message);
      }
      if (status == 403) {
        throw new ForbiddenException(message);
      }
      throw new HttpResponseException(status, message);
    }
    return response;
  }

  /**
   * The platform's answer, whatever its status code; no answer is an {@link HttpConnectionException}.
   */
  private HttpResponse<InputStream> exchange(HttpRequest request) {
    HttpResponse<InputStream> response;
    try {
      response = httpClient.get().send(request, HttpResponse.BodyHandlers.ofInputStream());
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new HttpConnectionException("Request to " + request.uri() + " interrupted", e);
    } catch (IOException e) {
      throw new HttpConnectionException("Request to " + request.uri() + " failed: " + e.getMessage(), e);
    }
    // Set for any status, error codes included, since the platform answered.
    connected = true;
    return response;
  }

  private static String encode(String value) {
    // Form encoding: a space becomes "+", not "%20".
    return URLEncoder.encode(value, StandardCharsets.UTF_8);
  }

  private static String stripTrailingSlash(String uri) {
    return uri != null && uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
  }
}
