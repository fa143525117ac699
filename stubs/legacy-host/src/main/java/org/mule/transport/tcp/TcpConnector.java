// Stand-in for the older-generation host's org.mule.transport.tcp.TcpConnector: called members only.
package org.mule.transport.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.exception.MessagingExceptionHandler;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;
import org.mule.construct.Flow;
import org.mule.transport.AbstractConnector;

/**
 * The TCP transport. A listener registered on an inbound endpoint gets a server socket on the endpoint's
 * host and port; each connection is read message by message with the connector's protocol, each message
 * goes through the default inbound transformers to the listener, and the listener's result is written
 * back on the same connection with the protocol. When the listener is a flow, a message the transformers
 * fail on goes to the flow's exception strategy, whose result is written back instead.
 */
public class TcpConnector extends AbstractConnector {
    public static final String TCP = "tcp";
    private TcpProtocol tcpProtocol;
    private TcpSocketFactory socketFactory = (host, port) -> new Socket(host, port);
    private TcpServerSocketFactory serverSocketFactory = (uri, backlog, reuse) -> {
        ServerSocket socket = new ServerSocket();
        if (reuse != null) socket.setReuseAddress(reuse);
        socket.bind(new InetSocketAddress(InetAddress.getByName(uri.getHost()), uri.getPort()), backlog);
        return socket;
    };
    private boolean validateConnections = true;
    private int backlog = 50;
    private final List<ServerSocket> serverSockets = new CopyOnWriteArrayList<>();

    public TcpConnector(MuleContext context) { super(context); }

    public String getProtocol() { return TCP; }

    public TcpProtocol getTcpProtocol() { return tcpProtocol; }
    public void setTcpProtocol(TcpProtocol tcpProtocol) { this.tcpProtocol = tcpProtocol; }
    public void setSocketFactory(TcpSocketFactory socketFactory) { this.socketFactory = socketFactory; }
    public TcpSocketFactory getSocketFactory() { return socketFactory; }
    public void setServerSocketFactory(TcpServerSocketFactory serverSocketFactory) { this.serverSocketFactory = serverSocketFactory; }
    public boolean isValidateConnections() { return validateConnections; }
    public void setValidateConnections(boolean validateConnections) { this.validateConnections = validateConnections; }

    protected ServerSocket getServerSocket(URI uri) throws IOException {
        return serverSocketFactory.createServerSocket(uri, backlog, Boolean.TRUE);
    }

    /** Starts listening on the endpoint's address; returns the bound socket (its port when the URI asked for 0). */
    public ServerSocket registerListener(InboundEndpoint endpoint, MessageProcessor listener) throws IOException {
        ServerSocket serverSocket = getServerSocket(endpoint.getEndpointURI().getUri());
        serverSockets.add(serverSocket);
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread worker = new Thread(() -> serve(socket, endpoint, listener), "tcp-worker");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) logger.warn("Accept failed", e);
                }
            }
        }, "tcp-acceptor-" + serverSocket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket;
    }

    private void serve(Socket socket, InboundEndpoint endpoint, MessageProcessor listener) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            List<Transformer> transformers = getDefaultInboundTransformers(endpoint);
            Object data;
            while ((data = tcpProtocol.read(in)) != null) {
                MuleMessage message = new DefaultMuleMessage(data, muleContext);
                MuleEvent result;
                try {
                    if (transformers != null) {
                        for (Transformer t : transformers) {
                            Object transformed = t.transform(message);
                            if (transformed instanceof MuleMessage) message = (MuleMessage) transformed;
                            else message.setPayload(transformed);
                        }
                    }
                    result = listener.process(event(message, endpoint));
                } catch (TransformerException e) {
                    // As in the host: a failed inbound transformation goes to the flow's exception strategy.
                    MessagingExceptionHandler handler = listener instanceof Flow ? ((Flow) listener).getExceptionListener() : null;
                    if (handler == null) throw e;
                    MuleEvent failed = event(new DefaultMuleMessage(data, muleContext), endpoint);
                    result = handler.handleException(new MessagingException(failed, e), failed);
                }
                if (result != null && result.getMessage() != null) {
                    tcpProtocol.write(out, result.getMessage());
                    out.flush();
                }
            }
        } catch (Exception e) {
            logger.warn("Connection " + socket + " ended: " + e, e);
        }
    }

    private MuleEvent event(MuleMessage message, InboundEndpoint endpoint) {
        return new DefaultMuleEvent(message, muleContext, null, null, endpoint.getEndpointURI().getUri(), null, null, false);
    }

    public void dispose() {
        for (ServerSocket s : serverSockets) {
            try { s.close(); } catch (IOException ignored) { }
        }
        serverSockets.clear();
    }
}
