package com.garletia.service.example;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.garletia.service.http.impl.service.HostNameIpsRing;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.glassfish.grizzly.http.HttpRequestPacket;
import org.glassfish.grizzly.http.server.NetworkListener;
import org.glassfish.grizzly.websockets.ProtocolHandler;
import org.glassfish.grizzly.websockets.SimpleWebSocket;
import org.glassfish.grizzly.websockets.WebSocket;
import org.glassfish.grizzly.websockets.WebSocketAddOn;
import org.glassfish.grizzly.websockets.WebSocketApplication;
import org.glassfish.grizzly.websockets.WebSocketEngine;
import org.glassfish.grizzly.websockets.WebSocketListener;

/**
 * Servers on 127.0.0.1 for the HTTP service to talk to, and a name that resolves to loopback addresses.
 */
public final class LocalServers {

  private LocalServers() {}

  /**
   * An HTTP server answering {@code answer} to every request; it records each request's URI in {@code requests}.
   */
  public static HttpServer httpServer(String answer, List<String> requests) throws IOException {
    // Port 0 lets the system pick a free port, read back through getAddress().getPort(); backlog 0
    // uses the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
    server.createContext("/", exchange -> {
      // Runs on the server's handler thread, so a caller reading the list while requests arrive
      // should pass a thread-safe list.
      requests.add(exchange.getRequestURI().toString());
      byte[] bytes = answer.getBytes(UTF_8);
      // The length is the UTF-8 byte count, not the character count, so answers that are not ASCII
      // are sent whole.
      exchange.sendResponseHeaders(200, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    });
    server.start();
    return server;
  }

  /**
   * A WebSocket server with {@code application} at "/ws".
   */
  public static org.glassfish.grizzly.http.server.HttpServer webSocketServer(int port, WebSocketApplication application)
      throws IOException {
    org.glassfish.grizzly.http.server.HttpServer server = new org.glassfish.grizzly.http.server.HttpServer();
    NetworkListener listener = new NetworkListener("ws", "127.0.0.1", port);
    listener.registerAddOn(new WebSocketAddOn());
    server.addListener(listener);
    // The engine is one instance for the whole JVM; clearing it first means a server restarted on
    // the same port leaves a single application at "/ws".
    WebSocketEngine.getEngine().unregisterAll();
    WebSocketEngine.getEngine().register("", "/ws", application);
    server.start();
    return server;
  }

  public static int freePort() throws IOException {
    // Binds an ephemeral loopback port and closes it on return, so the port is free afterwards but
    // not reserved.
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      return socket.getLocalPort();
    }
  }

  /**
   * Collects the text messages each connected socket sends, fragment by fragment.
   */
  public static class TextCollector extends WebSocketApplication {

    public final Map<WebSocket, String> messages = new ConcurrentHashMap<>();
    public final AtomicInteger fragments = new AtomicInteger();
    /**
     * Fragments wait here per socket until the last one arrives; the maps are concurrent because
     * sockets report on different threads.
     */
    private final Map<WebSocket, StringBuilder> partial = new ConcurrentHashMap<>();

    @Override
    public WebSocket createSocket(ProtocolHandler handler, HttpRequestPacket request, WebSocketListener... listeners) {
      return new SimpleWebSocket(handler, listeners);
    }

    @Override
    public void onMessage(WebSocket socket, String text) {
      // Each socket keeps only its latest complete message.
      messages.put(socket, text);
    }

    @Override
    public void onFragment(WebSocket socket, String fragment, boolean last) {
      fragments.incrementAndGet();
      StringBuilder message = partial.computeIfAbsent(socket, s -> new StringBuilder()).append(fragment);
      if (last) {
        // Removing the builder means the next fragmented message from this socket starts empty.
        messages.put(socket, partial.remove(socket).toString());
      }
    }
  }

  /**
   * A host name that answers fixed loopback addresses, in the order given.
   */
  public static class FixedRing extends HostNameIpsRing {

    /**
     * Both getters return this list unchanged, so the order never rotates and the first address is
     * always tried first.
     */
    private final List<InetAddress> addresses = new ArrayList<>();

    public FixedRing(String hostName, String... ips) {
      super(hostName);
      for (String ip : ips) {
        try {
          addresses.add(InetAddress.getByName(ip));
        } catch (UnknownHostException e) {
          // An address that cannot be parsed or resolved fails the construction, not the later
          // connection.
          throw new IllegalArgumentException(e);
        }
      }
    }

    @Override
    public List<InetAddress> getRotatedIpAddresses() {
      return addresses;
    }

    @Override
    public List<InetAddress> getIpAddresses() {
      return addresses;
    }
  }
}
