// Stand-in for the older-generation host's org.mule.transport.tcp.protocols.ProtocolStream: called members only.
package org.mule.transport.tcp.protocols;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.mule.transport.tcp.TcpProtocol;

/** Collects what is written and sends it, on flush, as one message framed by the protocol. */
public class ProtocolStream extends OutputStream {
    private final TcpProtocol protocol;
    private final OutputStream os;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public ProtocolStream(TcpProtocol protocol, boolean streamOk, OutputStream os) {
        this.protocol = protocol;
        this.os = os;
    }

    public void write(int b) { buffer.write(b); }

    public void flush() throws IOException {
        if (buffer.size() > 0) {
            protocol.write(os, buffer.toString(StandardCharsets.UTF_8));
            buffer.reset();
        }
        os.flush();
    }

    public void close() throws IOException { flush(); os.close(); }
}
