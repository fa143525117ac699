// Stand-in for the older-generation host's org.mule.transport.tcp.TcpSocketFactory: called members only.
package org.mule.transport.tcp;

import java.io.IOException;
import java.net.Socket;

/** Makes the client sockets a connector sends on. */
public interface TcpSocketFactory {
    Socket createSocket(String host, int port) throws IOException;
}
