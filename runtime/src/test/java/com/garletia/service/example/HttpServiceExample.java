package com.garletia.service.example;

import static java.nio.charset.StandardCharsets.UTF_8;
import static java.util.concurrent.TimeUnit.SECONDS;

import com.garletia.service.example.LocalServers.TextCollector;
import com.garletia.service.http.impl.service.HostNameIpsRing;
import com.garletia.service.http.impl.service.HostNameResolver;
import com.garletia.service.http.impl.service.client.EEHttpClientConnectionManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.core.api.retry.policy.SimpleRetryPolicyTemplate;
import org.mule.runtime.core.internal.scheduler.SimpleSchedulerService;
import org.mule.runtime.http.api.HttpService;
import org.mule.runtime.http.api.client.HttpClient;
import org.mule.runtime.http.api.client.HttpClientConfiguration;
import org.mule.runtime.http.api.client.HttpRequestOptions;
import org.mule.runtime.http.api.client.proxy.ProxyConfig;
import org.mule.runtime.http.api.client.ws.WebSocketCallback;
import org.mule.runtime.http.api.domain.message.request.HttpRequest;
import org.mule.runtime.http.api.domain.message.response.HttpResponse;
import org.mule.runtime.http.api.ws.WebSocket;

/**
 * Loads the EE HTTP service as the runtime does and uses it against servers on 127.0.0.1: a request to a name whose
 * first address does not answer, the same request through the client's proxy and through a proxy given with the request
 * (which a client with a proxy prefers), and a broadcast of the
 * given text to two WebSockets, one of which is reconnected after its server restarts.
 *
 * <pre>HttpServiceExample [text to broadcast]</pre>
 */
public class HttpServiceExample {

  public static void main(String[] args) throws Exception {
    String text = args.length > 0 ? String.join(" ", args) : "hello, sockets";
    // The same scheduler service is injected into the HTTP service provider and later supplies the
    // IO scheduler that runs the WebSocket reconnects.
    SimpleSchedulerService schedulerService = new SimpleSchedulerService();
    // "service.example" resolves to 127.0.0.2 (nothing listens there) and then 127.0.0.1
    EEHttpClientConnectionManager.hostNameResolver = new HostNameResolver(name -> "service.example".equals(name)
        ? new LocalServers.FixedRing(name, "127.0.0.2", "127.0.0.1")
        : new HostNameIpsRing(name));
    // Injects schedulerService into each provider's @Inject fields of a matching type, then starts
    // the HTTP service if it is Startable.
    HttpService service = ServiceLoading.load(HttpService.class, schedulerService);
    System.out.println("Loaded service: " + service.getName());

    // Only the request's proxy records into a list that is read later; the other servers get
    // throwaway lists.
    List<String> proxied = new ArrayList<>();
    HttpServer server = LocalServers.httpServer("answer of the server on 127.0.0.1", new ArrayList<>());
    HttpServer clientProxy = LocalServers.httpServer("answer of the client's proxy", new ArrayList<>());
    HttpServer requestProxy = LocalServers.httpServer("answer of the request's proxy", proxied);
    HttpClient client = service.getClientFactory().create(new HttpClientConfiguration.Builder().setName("example").build());
    client.start();
    HttpClient proxiedClient = service.getClientFactory()
        .create(new HttpClientConfiguration.Builder().setName("example-proxied").setProxyConfig(proxy(clientProxy)).build());
    proxiedClient.start();
    // The port is chosen once and kept, because both WebSockets connect to it and the restarted
    // server must listen on it again.
    int wsPort = LocalServers.freePort();
    TextCollector collector = new TextCollector();
    org.glassfish.grizzly.http.server.HttpServer wsServer = LocalServers.webSocketServer(wsPort, collector);
    try {
      String uri = "http://service.example:" + server.getAddress().getPort() + "/";
      HttpResponse direct = client.send(HttpRequest.builder().uri(uri).build(), HttpRequestOptions.builder().build());
      System.out.println("GET " + uri + " -> " + direct.getStatusCode() + " " + new String(direct.getEntity().getBytes(), UTF_8));

      HttpResponse viaClientProxy = proxiedClient.send(HttpRequest.builder().uri(uri).build(), HttpRequestOptions.builder().build());
      System.out.println("GET " + uri + " with the client's proxy -> " + new String(viaClientProxy.getEntity().getBytes(), UTF_8));
      HttpResponse viaRequestProxy = proxiedClient.send(HttpRequest.builder().uri(uri).build(),
                                                        HttpRequestOptions.builder().proxyConfig(proxy(requestProxy)).build());
      System.out.println("GET " + uri + " with a proxy given with the request -> "
          + new String(viaRequestProxy.getEntity().getBytes(), UTF_8) + " (that proxy saw " + proxied + ")");

      WebSocketCallback callback = new WebSocketCallback() {

        @Override
        public void onMessage(WebSocket socket, TypedValue<InputStream> content) {}

        @Override
        public void onClose(WebSocket socket, int code, String reason) {}
      };
      HttpRequest wsRequest = HttpRequest.builder().uri("ws://127.0.0.1:" + wsPort + "/ws").build();
      // Both sockets share a callback that ignores what the server sends; the server-side
      // collector holds the received text.
      WebSocket first = client.openWebSocket(wsRequest, HttpRequestOptions.builder().build(), "ws-1", callback).get(10, SECONDS);
      WebSocket second = client.openWebSocket(wsRequest, HttpRequestOptions.builder().build(), "ws-2", callback).get(10, SECONDS);

      // Dropping the server closes both connections; ws-1 is polled without a time limit until it
      // sees the close.
      wsServer.shutdownNow();
      while (first.isConnected()) {
        Thread.sleep(20);
      }
      System.out.println("WebSocket server stopped; ws-1 connected: " + first.isConnected());
      // Same port and same collector, so the existing sockets' URI reaches the new server.
      wsServer = LocalServers.webSocketServer(wsPort, collector);
      // Retries every 200 ms, up to 10 times, on the IO scheduler; the future gives the socket
      // that is connected again.
      WebSocket reconnected = first.reconnect(new SimpleRetryPolicyTemplate(200, 10),
                                              schedulerService.ioScheduler(SchedulerConfig.config()))
          .get(10, SECONDS);
      // The reconnected socket replaces the variable, so the broadcast below goes to a live
      // connection.
      second = second.reconnect(new SimpleRetryPolicyTemplate(200, 10), schedulerService.ioScheduler(SchedulerConfig.config()))
          .get(10, SECONDS);
      System.out.println("ws-1 reconnected: " + reconnected.isConnected());

      // A failure on one socket is printed rather than failing the whole broadcast; the wait is
      // capped at 10 s.
      service.newWebSocketBroadcaster()
          .broadcast(Arrays.asList(reconnected, second),
                     new TypedValue<>(new ByteArrayInputStream(text.getBytes(UTF_8)), DataType.builder().type(InputStream.class).mediaType(MediaType.TEXT).build()),
                     (socket, error) -> System.out.println("broadcast to " + socket.getId() + " failed: " + error))
          .get(10, SECONDS);
      // One entry per server-side socket, so 2 means both sockets got the text; after 5 s whatever
      // arrived is printed.
      long deadline = System.currentTimeMillis() + 5000;
      while (collector.messages.size() < 2 && System.currentTimeMillis() < deadline) {
        Thread.sleep(20);
      }
      collector.messages.values().forEach(message -> System.out.println("server socket received: " + message));
    } finally {
      // wsServer refers to the restarted server here, because it was reassigned after the restart.
      client.stop();
      proxiedClient.stop();
      server.stop(0);
      clientProxy.stop(0);
      requestProxy.stop(0);
      wsServer.shutdownNow();
    }
  }

  /**
   * Every local server listens on loopback, so only the port differs between proxies.
   */
  private static ProxyConfig proxy(HttpServer proxy) {
    return ProxyConfig.builder().host("127.0.0.1").port(proxy.getAddress().getPort()).build();
  }
}
