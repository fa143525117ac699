// Stand-in for the older-generation host's org.mule.transport.ssl.SslSocketFactory: called members only.
package org.mule.transport.ssl;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;

import org.mule.api.security.tls.TlsConfiguration;
import org.mule.transport.tcp.TcpSocketFactory;

/** Client sockets from the TLS configuration's SSL context. */
public class SslSocketFactory implements TcpSocketFactory {
    private final TlsConfiguration tls;
    public SslSocketFactory(TlsConfiguration tls) { this.tls = tls; }
    public Socket createSocket(String host, int port) throws IOException {
        try {
            return tls.getSocketFactory().createSocket(host, port);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }
}
