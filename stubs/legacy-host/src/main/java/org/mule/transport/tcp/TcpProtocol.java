// Stand-in for the older-generation host's org.mule.transport.tcp.TcpProtocol: called members only.
package org.mule.transport.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.mule.ResponseOutputStream;

/** How messages are framed on a TCP stream: read returns one message (null at the end), write sends one. */
public interface TcpProtocol {
    Object read(InputStream is) throws IOException;
    void write(OutputStream os, Object data) throws IOException;
    ResponseOutputStream createResponse(Socket socket) throws IOException;
}
