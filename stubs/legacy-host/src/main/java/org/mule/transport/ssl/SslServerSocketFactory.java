// Stand-in for the older-generation host's org.mule.transport.ssl.SslServerSocketFactory: called members only.
package org.mule.transport.ssl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.security.GeneralSecurityException;

import org.mule.api.security.tls.TlsConfiguration;
import org.mule.transport.tcp.TcpServerSocketFactory;

/** Listening sockets from the TLS configuration's SSL context. */
public class SslServerSocketFactory implements TcpServerSocketFactory {
    private final TlsConfiguration tls;
    public SslServerSocketFactory(TlsConfiguration tls) { this.tls = tls; }
    public ServerSocket createServerSocket(URI uri, int backlog, Boolean reuse) throws IOException {
        try {
            return tls.getServerSocketFactory().createServerSocket(uri.getPort(), backlog, InetAddress.getByName(uri.getHost()));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
