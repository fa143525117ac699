// Stand-in for the platform's node discovery endpoint, on 127.0.0.1: a node registers itself with POST <base> and a
// body {"scope", "host", "port"}; GET <base>/<scope> lists the nodes registered for that scope as
// [{"privateAddress": {"host", "port"}}].
package apiplatform.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DiscoveryEndpoint implements AutoCloseable {

  private final ObjectMapper mapper = new ObjectMapper();
  private final Map<String, List<JsonNode>> nodesByScope = new ConcurrentHashMap<>();
  private final HttpServer server;

  public DiscoveryEndpoint(int port) throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/discovery", this::handle);
    server.start();
  }

  public String getUrl() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/discovery";
  }

  public List<JsonNode> getNodes(String scope) {
    return nodesByScope.getOrDefault(scope, List.of());
  }

  private void handle(HttpExchange exchange) throws IOException {
    int status = 200;
    byte[] body = new byte[0];
    if ("POST".equals(exchange.getRequestMethod())) {
      JsonNode registration = mapper.readTree(exchange.getRequestBody());
      ObjectNode node = mapper.createObjectNode();
      node.putObject("privateAddress").put("host", registration.get("host").asText()).put("port",
                                                                                       registration.get("port").asInt());
      nodesByScope.computeIfAbsent(registration.get("scope").asText(), s -> new CopyOnWriteArrayList<>()).add(node);
    } else if ("GET".equals(exchange.getRequestMethod())) {
      String scope = exchange.getRequestURI().getPath().substring("/discovery/".length());
      body = mapper.writeValueAsBytes(getNodes(scope));
    } else {
      status = 405;
    }
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  @Override
  public void close() {
    server.stop(0);
  }

  public static void main(String[] args) throws Exception {
    DiscoveryEndpoint endpoint = new DiscoveryEndpoint(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println("Discovery endpoint listening on " + endpoint.getUrl());
  }
}
