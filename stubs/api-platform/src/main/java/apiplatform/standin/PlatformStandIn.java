// Stand-in for the platform endpoints the platform-managed OAuth dancer calls, on 127.0.0.1: the client-credentials
// token URL, and per connection of an organization its access token (GET; POST with "rev" refreshes it, answering the new
// revision in "x-revisionToken") and its descriptor. Tokens it issued stay valid until expireIssuedTokens().
package apiplatform.standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class PlatformStandIn implements AutoCloseable {

  public static final String TOKEN_PATH = "/accounts/api/v2/oauth2/token";

  private final String clientId;
  private final String clientSecret;
  private final String organizationId;
  private final HttpServer server;
  private final Set<String> validTokens = ConcurrentHashMap.newKeySet();
  private final Map<String, String> descriptors = new ConcurrentHashMap<>();
  private final Map<String, AtomicInteger> revisions = new ConcurrentHashMap<>();
  private final AtomicInteger issued = new AtomicInteger();
  private final List<String> requests = new CopyOnWriteArrayList<>();

  public PlatformStandIn(String clientId, String clientSecret, String organizationId) throws IOException {
    this.clientId = clientId;
    this.clientSecret = clientSecret;
    this.organizationId = organizationId;
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /**
   * Adds a connection; {@code descriptorJson} is what its descriptor URL answers.
   */
  public void addConnection(String connectionUri, String descriptorJson) {
    descriptors.put(connectionUri, descriptorJson);
    revisions.put(connectionUri, new AtomicInteger(1));
  }

  /**
   * Every token issued so far stops being accepted.
   */
  public void expireIssuedTokens() {
    validTokens.clear();
  }

  /**
   * "METHOD path?query" of each request, in order.
   */
  public List<String> getRequests() {
    return requests;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    String query = exchange.getRequestURI().getQuery();
    requests.add(method + " " + path + (query == null ? "" : "?" + query));
    String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);

    if (path.equals(TOKEN_PATH)) {
      String basic = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes(UTF_8));
      if (!"POST".equals(method) || !body.contains("grant_type=client_credentials")
          || !basic.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
        answer(exchange, 401, "{\"message\":\"Bad client credentials\"}", null);
        return;
      }
      String token = "platform-token-" + issued.incrementAndGet();
      validTokens.add(token);
      answer(exchange, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"bearer\",\"expires_in\":3600}", null);
      return;
    }

    String prefix = "/api/v1/organizations/" + organizationId + "/connections/";
    if (!path.startsWith(prefix)) {
      answer(exchange, 404, "{\"message\":\"No such resource\"}", null);
      return;
    }
    String authorization = exchange.getRequestHeaders().getFirst("Authorization");
    if (authorization == null || !validTokens.contains(authorization.replaceFirst("(?i)^bearer ", ""))) {
      answer(exchange, 401, "{\"message\":\"Token expired\"}", null);
      return;
    }
    String rest = path.substring(prefix.length());
    boolean tokenRequest = rest.endsWith("/token");
    String connectionUri = tokenRequest ? rest.substring(0, rest.length() - "/token".length()) : rest;
    String descriptor = descriptors.get(connectionUri);
    if (descriptor == null) {
      answer(exchange, 404, "{\"message\":\"Connection " + connectionUri + " not found\"}", null);
      return;
    }
    if (!tokenRequest) {
      answer(exchange, 200, descriptor, null);
      return;
    }
    AtomicInteger revision = revisions.get(connectionUri);
    if ("POST".equals(method)) {
      String expected = "rev=rev-" + revision.get();
      if (!expected.equals(query)) {
        answer(exchange, 409, "{\"message\":\"Stale revision " + query + "\"}", null);
        return;
      }
      revision.incrementAndGet();
    }
    answer(exchange, 200, "{\"access_token\":\"" + connectionUri + "-token-" + revision.get()
        + "\",\"expires_in\":1800,\"scope\":\"read\"}", "rev-" + revision.get());
  }

  private static void answer(HttpExchange exchange, int status, String json, String revisionToken) throws IOException {
    byte[] bytes = json.getBytes(UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    if (revisionToken != null) {
      exchange.getResponseHeaders().add("x-revisionToken", revisionToken);
    }
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }
}
