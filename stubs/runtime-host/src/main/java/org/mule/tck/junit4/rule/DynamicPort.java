// Stand-in for the host test kit rule that finds a free port and publishes it as a system property.
package org.mule.tck.junit4.rule;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;

public class DynamicPort extends SystemProperty {

  private final int number;

  public DynamicPort(String name) {
    this(name, freePort());
  }

  private DynamicPort(String name, int number) {
    super(name, String.valueOf(number));
    this.number = number;
  }

  private static int freePort() {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public int getNumber() {
    return number;
  }
}
