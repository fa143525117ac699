// Stand-in for the API platform the gateway's platform client calls: an HTTP server on 127.0.0.1 that serves what is
// registered with it (policy templates and their assets, APIs, their clients, client applications, the organization),
// keeps what is POSTed to it for analytics, metrics and registered APIs' keep-alives, and answers 404 for anything else.
package apiplatform.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiPlatformStandIn implements AutoCloseable {

  private static final String TEMPLATES_PATH = "/apigateway/ccs/v1/policy-templates/";
  private static final String ASSETS_PATH = "/assets/";
  private static final String ORGANIZATION_PATH = "/apigateway/ccs/v1/organization";
  private static final String ANALYTICS_PATH = "/apigateway/ccs/v1/analytics/";
  private static final String METRICS_PATH = "/apigateway/ccs/v1/metrics";
  private static final String ORGANIZATIONS_PATH = "/apigateway/ccs/v1/organizations/";
  private static final String APIS_PATH = "/apigateway/ccs/v1/apis/";
  private static final String CLIENT_APPLICATIONS_PATH = "/apigateway/ccs/v1/client-applications/";
  private static final Pattern KEEP_ALIVE_PATH = Pattern.compile(ORGANIZATIONS_PATH + "[^/]+/environments/[^/]+/apis/(\\d+)/keep-alive");
  private static final Pattern SECRET = Pattern.compile("\"secret\"\\s*:\\s*\"([^\"]*)\"");

  private final HttpServer server;
  private final Map<String, byte[]> assets = new ConcurrentHashMap<>();
  private final Map<String, String> templates = new ConcurrentHashMap<>();
  private final List<String> requests = new CopyOnWriteArrayList<>();
  private final Map<String, List<String>> posts = new ConcurrentHashMap<>();
  private final Map<String, Integer> postStatus = new ConcurrentHashMap<>();
  private volatile String organizationId = "org-1";
  private final Map<String, String[]> taggedResources = new ConcurrentHashMap<>();
  private final Map<String, String[]> clientApplications = new ConcurrentHashMap<>();

  /**
   * Starts on 127.0.0.1 at the given port (0: any free port).
   */
  public ApiPlatformStandIn(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/", this::handle);
    server.start();
  }

  public String baseUri() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /**
   * Registers a policy template: its jar and YAML specification are then served as assets.
   */
  public void registerPolicyTemplate(String groupId, String assetId, String version, byte[] jar, byte[] yaml) {
    String name = assetId + "-" + version;
    assets.put(name + ".jar", jar);
    assets.put(name + ".yaml", yaml);
    templates.put(groupId + "/" + assetId + "/" + version,
                  "{\"jarDownloadLink\":\"" + baseUri() + ASSETS_PATH + name + ".jar\",\"yamlDownloadLink\":\"" + baseUri()
                      + ASSETS_PATH + name + ".yaml\"}");
  }

  /**
   * Registers the clients of an API (a JSON array of {"id", "secret", "name", "slaTierId"}), served under the
   * given entity tag: a request that sends that tag as If-None-Match is answered 304.
   */
  public void registerApiClients(String organizationId, String environmentId, long apiId, String entityTag, String clientsJson) {
    taggedResources.put(apiPath(organizationId, environmentId, apiId) + "/clients", new String[] {entityTag, clientsJson});
  }

  /**
   * Registers an API ({"trackingInfo": {...}, "policies": [...], "slas": [...]}), served under the given entity tag:
   * a request that sends that tag as If-None-Match is answered 304.
   */
  public void registerApi(long apiId, String entityTag, String apiJson) {
    taggedResources.put(APIS_PATH + apiId, new String[] {entityTag, apiJson});
  }

  /**
   * Registers a client application: looked up by id (with its secret), or validated with a secret.
   */
  public void registerClientApplication(String id, String secret, String name, String redirectUri) {
    clientApplications.put(id, new String[] {secret, name, redirectUri});
  }

  /**
   * The keep-alives received for an API, in order: the state sent (JSON), or "" for one sent without it.
   */
  public List<String> keepAlives(long apiId) {
    return posts("keep-alive/" + apiId);
  }

  /**
   * Forgets a registered API: from now on it is answered 404.
   */
  public void unregisterApi(long apiId) {
    taggedResources.remove(APIS_PATH + apiId);
  }

  private static String apiPath(String organizationId, String environmentId, long apiId) {
    return ORGANIZATIONS_PATH + organizationId + "/environments/" + environmentId + "/apis/" + apiId;
  }

  /**
   * The requests received, as "METHOD path".
   */
  public List<String> requests() {
    return requests;
  }

  /**
   * The bodies of the analytics and metrics POSTs received at a path, in order (those answered with an error too).
   */
  public List<String> posts(String path) {
    return posts.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>());
  }

  /**
   * The status code POSTs to the path are answered with from now on (200 until set).
   */
  public void answerPosts(String path, int statusCode) {
    postStatus.put(path, statusCode);
  }

  public void organizationId(String organizationId) {
    this.organizationId = organizationId;
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    requests.add(exchange.getRequestMethod() + " " + path);
    byte[] body = null;
    String contentType = "application/json";
    if ("POST".equals(exchange.getRequestMethod()) && (path.startsWith(ANALYTICS_PATH) || path.equals(METRICS_PATH))) {
      posts(path).add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      exchange.sendResponseHeaders(postStatus.getOrDefault(path, 200), -1);
      exchange.close();
      return;
    } else if ("POST".equals(exchange.getRequestMethod()) && KEEP_ALIVE_PATH.matcher(path).matches()) {
      Matcher keepAlive = KEEP_ALIVE_PATH.matcher(path);
      keepAlive.matches();
      if (taggedResources.containsKey(APIS_PATH + keepAlive.group(1))) {
        keepAlives(Long.parseLong(keepAlive.group(1))).add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        exchange.sendResponseHeaders(200, -1);
      } else {
        exchange.sendResponseHeaders(404, -1);
      }
      exchange.close();
      return;
    } else if (path.startsWith(CLIENT_APPLICATIONS_PATH)) {
      body = clientApplication(path.substring(CLIENT_APPLICATIONS_PATH.length()), exchange);
    } else if (path.equals(ORGANIZATION_PATH)) {
      body = ("{\"id\":\"" + organizationId + "\"}").getBytes(StandardCharsets.UTF_8);
    } else if (path.startsWith(TEMPLATES_PATH)) {
      String template = templates.get(path.substring(TEMPLATES_PATH.length()));
      body = template == null ? null : template.getBytes(StandardCharsets.UTF_8);
    } else if ((path.startsWith(ORGANIZATIONS_PATH) || path.startsWith(APIS_PATH)) && taggedResources.containsKey(path)) {
      String[] resource = taggedResources.get(path);
      if (resource[0] != null && resource[0].equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
        exchange.sendResponseHeaders(304, -1);
        exchange.close();
        return;
      }
      if (resource[0] != null) {
        exchange.getResponseHeaders().add("ETag", resource[0]);
      }
      body = resource[1].getBytes(StandardCharsets.UTF_8);
    } else if (path.startsWith(ASSETS_PATH)) {
      body = assets.get(path.substring(ASSETS_PATH.length()));
      contentType = "application/octet-stream";
    }
    if (body == null) {
      exchange.sendResponseHeaders(404, -1);
    } else {
      exchange.getResponseHeaders().add("Content-Type", contentType);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    }
    exchange.close();
  }

  /**
   * GET {id}: the client with its secret; POST {id}/validation with {"secret": ...}: whether it is the client's.
   */
  private byte[] clientApplication(String rest, HttpExchange exchange) throws IOException {
    boolean validation = rest.endsWith("/validation") && "POST".equals(exchange.getRequestMethod());
    String id = validation ? rest.substring(0, rest.length() - "/validation".length()) : rest;
    String[] client = clientApplications.get(id);
    if (client == null) {
      return null;
    }
    String common = "\"id\":\"" + id + "\",\"name\":\"" + client[1] + "\",\"redirectUris\":[\"" + client[2] + "\"]";
    if (!validation) {
      return ("{" + common + ",\"secret\":\"" + client[0] + "\"}").getBytes(StandardCharsets.UTF_8);
    }
    Matcher secret = SECRET.matcher(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    boolean validated = secret.find() && secret.group(1).equals(client[0]);
    return ("{\"validated\":" + validated + "," + common + "}").getBytes(StandardCharsets.UTF_8);
  }

  @Override
  public void close() {
    server.stop(0);
  }

  /**
   * Runs the stand-in until stopped: arguments port (default 18081).
   */
  public static void main(String[] args) throws Exception {
    ApiPlatformStandIn standIn = new ApiPlatformStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 18081);
    System.out.println("API platform stand-in listening on " + standIn.baseUri());
    Thread.currentThread().join();
  }
}
