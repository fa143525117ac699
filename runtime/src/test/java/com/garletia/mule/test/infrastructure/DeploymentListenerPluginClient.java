package com.garletia.mule.test.infrastructure;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

/**
 * Client of the deployment-listener server plugin, which listens inside the runtime on the port
 * given by the system property {@code mule.test.deployment.server.socket.port}. One line per
 * request, {@code app <name>} or {@code domain <name>}; the plugin answers a line {@code true} when
 * that artifact is deployed. A connected socket also tells that the runtime is up.
 */
public class DeploymentListenerPluginClient {

  private static final long CONNECT_RETRY_MILLIS = 500;

  private final int port;
  private Socket socket;
  private PrintWriter writer;
  private BufferedReader reader;

  public DeploymentListenerPluginClient(int port) {
    this.port = port;
  }

  /** Connects once; an IOException means the plugin is not listening. */
  public synchronized void start() throws IOException {
    // Loopback only, so the plugin must listen on the same host.
    socket = new Socket(InetAddress.getLoopbackAddress(), port);
    // Autoflush sends each request at println; without it ask would block in readLine.
    writer = new PrintWriter(socket.getOutputStream(), true);
    reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
  }

  /** Retries to connect until the timeout (milliseconds) passes; whether it connected. */
  public boolean start(int timeout) {
    long deadline = System.currentTimeMillis() + timeout;
    while (true) {
      try {
        start();
        return true;
      } catch (IOException e) {
        // Gives up when one more pause would pass the deadline; with 600 ms that is attempts at
        // about 0 and 500 ms, then false.
        if (System.currentTimeMillis() + CONNECT_RETRY_MILLIS > deadline) {
          return false;
        }
        try {
          Thread.sleep(CONNECT_RETRY_MILLIS);
        } catch (InterruptedException ie) {
          // Restores the interrupt flag for the caller.
          Thread.currentThread().interrupt();
          return false;
        }
      }
    }
  }

  public synchronized void stop() {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
        // closing anyway
      }
      // Writer and reader are left as they are; the null socket alone makes isConnected false and
      // ask throw.
      socket = null;
    }
  }

  public synchronized boolean isConnected() {
    return socket != null && socket.isConnected() && !socket.isClosed();
  }

  public boolean isDeployed(String appName) throws IOException {
    return ask("app " + appName);
  }

  public boolean isDomainDeployed(String domainName) throws IOException {
    return ask("domain " + domainName);
  }

  /**
   * Synchronized so concurrent callers cannot interleave one request with another's answer.
   */
  private synchronized boolean ask(String request) throws IOException {
    if (!isConnected()) {
      throw new IOException("Not connected to the deployment listener plugin on port " + port);
    }
    writer.println(request);
    String answer = reader.readLine();
    // Null means the plugin closed the stream; disconnecting makes later asks fail at once.
    if (answer == null) {
      stop();
      throw new IOException("The deployment listener plugin closed the connection");
    }
    // Anything but true, in any case and padding, counts as not deployed.
    return Boolean.parseBoolean(answer.trim());
  }
}
