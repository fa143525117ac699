// Stand-in for the older-generation host's org.mule.ResponseOutputStream: called members only.
package org.mule;

import java.io.BufferedOutputStream;
import java.io.OutputStream;
import java.net.Socket;

/** The stream a response is written to, with the socket it goes back on. */
public class ResponseOutputStream extends BufferedOutputStream {
    private final Socket socket;
    public ResponseOutputStream(Socket socket, OutputStream stream) { super(stream); this.socket = socket; }
    public Socket getSocket() { return socket; }
}
