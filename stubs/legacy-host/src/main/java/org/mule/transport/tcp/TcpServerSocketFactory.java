// Stand-in for the older-generation host's org.mule.transport.tcp.TcpServerSocketFactory: called members only.
package org.mule.transport.tcp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;

/** Makes the listening socket for an endpoint address (host and port of the URI). */
public interface TcpServerSocketFactory {
    ServerSocket createServerSocket(URI uri, int backlog, Boolean reuse) throws IOException;
}
