package com.garletia.service.http.impl.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.mule.runtime.core.internal.scheduler.SimpleSchedulerService;
import com.garletia.service.example.LocalServers;
import com.garletia.service.example.LocalServers.TextCollector;
import com.garletia.service.example.ServiceLoading;
import com.garletia.service.http.impl.service.client.EEGrizzlyHttpClient;
import com.garletia.service.http.impl.service.client.EEHttpClientConnectionManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.core.api.retry.policy.SimpleRetryPolicyTemplate;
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
 * The EE HTTP service as the runtime loads it, against servers started on 127.0.0.1.
 */
public class EEHttpServiceTestCase {

  /**
   * Resolved only by the resolver installed in setUp.
   */
  private static final String HOST = "service.test";

  private final SimpleSchedulerService schedulerService = new SimpleSchedulerService();
  private final List<HttpServer> servers = new ArrayList<>();
  private final List<org.glassfish.grizzly.http.server.HttpServer> wsServers = new ArrayList<>();
  /**
   * Captured when the test instance is built, before setUp replaces the resolver, so tearDown can
   * put the earlier one back for other tests.
   */
  private final HostNameResolver defaultResolver = EEHttpClientConnectionManager.hostNameResolver;
  private HttpService service;
  private HttpClient client;

  @Before
  public void setUp() throws Exception {
    // "service.test" answers two loopback addresses; nothing listens on the first
    EEHttpClientConnectionManager.hostNameResolver = new HostNameResolver(name -> HOST.equals(name)
        ? new LocalServers.FixedRing(name, "127.0.0.2", "127.0.0.1")
        : new HostNameIpsRing(name));
    service = ServiceLoading.load(HttpService.class, schedulerService);
  }

  @After
  public void tearDown() {
    // Null when a test never started a client.
    if (client != null) {
      client.stop();
    }
    servers.forEach(server -> server.stop(0));
    wsServers.forEach(org.glassfish.grizzly.http.server.HttpServer::shutdownNow);
    // The engine is JVM-wide; clearing it keeps one test's WebSocket application from reaching the
    // next.
    WebSocketEngine.getEngine().unregisterAll();
    EEHttpClientConnectionManager.hostNameResolver = defaultResolver;
  }

  @Test
  public void loadedServiceIsTheEEOne() {
    assertThat(service.getName(), is("HTTP EE Service"));
    assertThat(startClient(null), instanceOf(EEGrizzlyHttpClient.class));
  }

  @Test
  public void failsOverToTheNextAddressOfTheHost() throws Exception {
    int port = httpServer("direct").getAddress().getPort();
    startClient(null);

    HttpResponse response = client.send(get("http://" + HOST + ":" + port + "/"), HttpRequestOptions.builder().build());

    assertThat(body(response), is("direct"));
    // Nothing is left in the client's request builders once the request completes.
    assertThat(((EEGrizzlyHttpClient) client).getRequestBuildersSize(), is(0));
  }

  @Test
  public void asyncRequestFailsOverToo() throws Exception {
    int port = httpServer("direct").getAddress().getPort();
    startClient(null);

    HttpResponse response = client.sendAsync(get("http://" + HOST + ":" + port + "/"), HttpRequestOptions.builder().build())
        .get(10, TimeUnit.SECONDS);

    assertThat(body(response), is("direct"));
  }

  @Test(expected = ConnectException.class)
  public void failsWhenNoAddressAnswers() throws Exception {
    // The probe socket is closed, so nothing listens on this port at either address of HOST.
    int port = LocalServers.freePort();
    startClient(null);

    client.send(get("http://" + HOST + ":" + port + "/"), HttpRequestOptions.builder().build());
  }

  @Test
  public void requestProxyWinsOverTheClientProxy() throws Exception {
    List<String> seenByRequestProxy = new CopyOnWriteArrayList<>();
    HttpServer clientProxy = httpServer("client proxy");
    HttpServer requestProxy = httpServer("request proxy", seenByRequestProxy);
    startClient(proxy(clientProxy));
    // Nothing listens on 8081: each proxy answers every request itself, and it records the full
    // absolute URI it was sent.
    String uri = "http://" + HOST + ":8081/orders";

    // The request proxy goes first, so the second answer shows that a per-request proxy does not
    // stick to the client.
    HttpResponse viaRequestProxy = client.send(get(uri), HttpRequestOptions.builder().proxyConfig(proxy(requestProxy)).build());
    HttpResponse viaClientProxy = client.send(get(uri), HttpRequestOptions.builder().build());

    assertThat(body(viaRequestProxy), is("request proxy"));
    assertThat(seenByRequestProxy, contains(uri));
    assertThat(body(viaClientProxy), is("client proxy"));
  }

  @Test
  public void requestProxyIsUsedByAClientWithoutOne() throws Exception {
    List<String> seenByRequestProxy = new CopyOnWriteArrayList<>();
    HttpServer requestProxy = httpServer("request proxy", seenByRequestProxy);
    startClient(null);
    String uri = "http://" + HOST + ":8081/orders";

    HttpResponse response = client.send(get(uri), HttpRequestOptions.builder().proxyConfig(proxy(requestProxy)).build());

    assertThat(body(response), is("request proxy"));
    assertThat(seenByRequestProxy, contains(uri));
  }

  @Test
  public void webSocketReconnectsOnceTheServerIsBack() throws Exception {
    // The same port is used for the restart, so the socket's URI reaches the new server.
    int port = LocalServers.freePort();
    TextCollector server = new TextCollector();
    webSocketServer(port, server);
    startClient(null);
    WebSocket socket = openWebSocket(port, "ws-1");
    assertThat(socket.isConnected(), is(true));

    // Removed from the list so tearDown does not shut it down twice; the restart adds the new
    // server back.
    wsServers.remove(0).shutdownNow();
    waitUntil(() -> !socket.isConnected());
    Scheduler scheduler = schedulerService.ioScheduler(SchedulerConfig.config());
    CountDownLatch restarted = new CountDownLatch(1);
    // The server returns after 500 ms, so the first retries fail; 20 retries every 200 ms give
    // about 4 s for it to come back.
    scheduler.schedule(() -> {
      webSocketServer(port, server);
      restarted.countDown();
    }, 500, TimeUnit.MILLISECONDS);

    WebSocket reconnected = socket.reconnect(new SimpleRetryPolicyTemplate(200, 20), scheduler).get(20, TimeUnit.SECONDS);

    // A zero count shows the reconnect succeeded against the restarted server.
    assertThat(restarted.getCount(), is(0L));
    assertThat(reconnected.isConnected(), is(true));
    assertThat(reconnected.getId(), is("ws-1"));
  }

  @Test
  public void broadcastsFragmentedTextToEverySocket() throws Exception {
    int port = LocalServers.freePort();
    TextCollector server = new TextCollector();
    webSocketServer(port, server);
    startClient(null);
    Collection<WebSocket> sockets = Arrays.asList(openWebSocket(port, "ws-1"), openWebSocket(port, "ws-2"));
    StringBuilder text = new StringBuilder();
    // ASCII only, so the byte count equals the length: just over 20000 bytes.
    while (text.length() < 20_000) {
      text.append("broadcast ").append(text.length()).append('\n');
    }
    List<Throwable> errors = new CopyOnWriteArrayList<>();

    service.newWebSocketBroadcaster()
        .broadcast(sockets, new TypedValue<>(new ByteArrayInputStream(text.toString().getBytes(UTF_8)),
                                             DataType.builder().type(InputStream.class).mediaType(MediaType.TEXT).build()),
                   (socket, error) -> errors.add(error))
        .get(10, TimeUnit.SECONDS);
    waitUntil(() -> server.messages.size() == 2);

    assertThat(errors.isEmpty(), is(true));
    // The two messages are equal, so the map's order does not affect the match.
    assertThat(new ArrayList<>(server.messages.values()), contains(text.toString(), text.toString()));
    // With 8192-byte chunks, as the next test's boundary assumes, about 20000 bytes make 3
    // fragments per socket: 8192 + 8192 + about 3600; 2 sockets give 6.
    assertThat(server.fragments.get(), is(6));
  }

  @Test
  public void broadcastKeepsACharacterCutByTheChunkBoundary() throws Exception {
    StringBuilder sent = new StringBuilder();
    // The mock records the text of each frame and returns empty bytes, so only the decoded chunks
    // are checked.
    WebSocket socket = mock(WebSocket.class);
    when(socket.getId()).thenReturn("ws-1");
    when(socket.isConnected()).thenReturn(true);
    when(socket.toTextFrame(anyString(), anyBoolean())).thenAnswer(call -> {
      sent.append((String) call.getArgument(0));
      return new byte[0];
    });
    when(socket.sendFrame(any())).thenReturn(CompletableFuture.completedFuture(null));
    // "x" then two-byte characters: the one at bytes 8191-8192 is cut by the end of the first chunk
    String text = "x" + String.join("", Collections.nCopies(5000, "\u00e9"));

    service.newWebSocketBroadcaster()
        .broadcast(Collections.singletonList(socket),
                   new TypedValue<>(new ByteArrayInputStream(text.getBytes(UTF_8)),
                                    DataType.builder().type(InputStream.class).mediaType("text/plain; charset=UTF-8").build()),
                   (s, error) -> {})
        .get(10, TimeUnit.SECONDS);

    // Equality means the split byte was carried into the next chunk instead of being decoded on
    // its own.
    assertThat(sent.toString(), is(text));
  }

  /**
   * Kept in the field so tearDown stops it; a null proxyConfig means the client has no proxy.
   */
  private HttpClient startClient(ProxyConfig proxyConfig) {
    client = service.getClientFactory().create(new HttpClientConfiguration.Builder().setName("test")
        .setProxyConfig(proxyConfig).build());
    client.start();
    return client;
  }

  private WebSocket openWebSocket(int port, String id) throws Exception {
    return client.openWebSocket(get("ws://127.0.0.1:" + port + "/ws"), HttpRequestOptions.builder().build(), id,
                                new WebSocketCallback() {

                                  @Override
                                  public void onMessage(WebSocket socket, TypedValue<InputStream> content) {}

                                  @Override
                                  public void onClose(WebSocket socket, int code, String reason) {}
                                })
        .get(10, TimeUnit.SECONDS);
  }

  private static HttpRequest get(String uri) {
    return HttpRequest.builder().uri(uri).build();
  }

  private static ProxyConfig proxy(HttpServer proxy) {
    return ProxyConfig.builder().host("127.0.0.1").port(proxy.getAddress().getPort()).build();
  }

  private static String body(HttpResponse response) throws IOException {
    return new String(response.getEntity().getBytes(), UTF_8);
  }

  private HttpServer httpServer(String answer) throws IOException {
    return httpServer(answer, new ArrayList<>());
  }

  private HttpServer httpServer(String answer, List<String> requests) throws IOException {
    HttpServer server = LocalServers.httpServer(answer, requests);
    servers.add(server);
    return server;
  }

  /**
   * IOException is wrapped because this also runs inside a scheduled Runnable, which cannot throw
   * checked exceptions.
   */
  private void webSocketServer(int port, WebSocketApplication application) {
    try {
      wsServers.add(LocalServers.webSocketServer(port, application));
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Polls every 20 ms and fails the test after 10 s.
   */
  private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("condition not met in time");
      }
      Thread.sleep(20);
    }
  }
}
