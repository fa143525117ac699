// Stand-in for the host test kit rule that runs a Derby network server on 127.0.0.1 for the
// runtime under test to reach through the Derby client driver.
package org.mule.test.infrastructure.process.rules;

import java.io.PrintWriter;
import java.net.InetAddress;

import org.apache.derby.drda.NetworkServerControl;
import org.junit.rules.ExternalResource;

public class DerbyServer extends ExternalResource {

  private final int port;
  private NetworkServerControl server;

  public DerbyServer(int port) {
    this.port = port;
  }

  public DerbyServer start() {
    try {
      server = new NetworkServerControl(InetAddress.getByName("127.0.0.1"), port);
      server.start(new PrintWriter(System.out, true));
      for (int i = 0; i < 100; i++) {
        try {
          server.ping();
          return this;
        } catch (Exception notYetUp) {
          Thread.sleep(100);
        }
      }
      throw new IllegalStateException("Derby server did not start on port " + port);
    } catch (Exception e) {
      throw new IllegalStateException("Could not start Derby server on port " + port, e);
    }
  }

  public void stop() {
    if (server != null) {
      try {
        server.shutdown();
      } catch (Exception e) {
        throw new IllegalStateException("Could not stop Derby server on port " + port, e);
      }
      server = null;
    }
  }

  @Override
  protected void before() {
    if (server == null) {
      start();
    }
  }

  @Override
  protected void after() {
    stop();
  }

  public String getDriverClass() {
    return "org.apache.derby.jdbc.ClientDriver";
  }

  public String getUri(String databaseName) {
    return "jdbc:derby://localhost:" + port + "/" + databaseName + ";create=true";
  }
}
