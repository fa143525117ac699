// Stand-in for the host test kit's finder of a free TCP port within a range.
package org.mule.tck.junit4.rule;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class FreePortFinder {

  private final int minPortNumber;
  private final int maxPortNumber;

  public FreePortFinder(int minPortNumber, int maxPortNumber) {
    this.minPortNumber = minPortNumber;
    this.maxPortNumber = maxPortNumber;
  }

  public synchronized Integer find() {
    for (int port = minPortNumber; port <= maxPortNumber; port++) {
      try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
        return port;
      } catch (IOException e) {
        // taken, try the next one
      }
    }
    throw new IllegalStateException("No free port between " + minPortNumber + " and " + maxPortNumber);
  }
}
