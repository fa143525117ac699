/*
 * Listens on a TCP port in its own thread and hands each accepted connection to a
 * RemoteDebuggerSession on a one-thread pool, so sessions run one at a time. startServer launches
 * the thread; stopServer sets the stop flag, closes the listening socket to break a blocked
 * accept, and shuts the pool down. The volatile flag and socket field are shared between the
 * accept thread and whichever thread calls stopServer.
 */
package com.garletia.mule.debugger.remote;

import com.garletia.mule.debugger.client.IDebuggerClientConnectionHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RemoteDebuggerServer extends Thread {

    private final int serverPort;
    private final IDebuggerClientConnectionHandler connectionHandler;
    private volatile boolean isStopped = false;
    private volatile ServerSocket listeningSocket;
    /**
     * With one worker, a second connection waits in the pool's queue until the running session
     * ends.
     */
    private final ExecutorService threadPool = Executors.newFixedThreadPool(1);

    private static final Logger logger = LoggerFactory.getLogger(RemoteDebuggerServer.class);
    
    public RemoteDebuggerServer(int port, IDebuggerClientConnectionHandler connectionHandler) {
        this.serverPort = port;
        this.connectionHandler = connectionHandler;
    }

    @Override
    public void run() {
        logger.info("Server starting at {}", this.serverPort);
        Socket clientSocket = null;
        // -Dmule.debug.host names the address to listen on; unset, every address is used
        String host = System.getProperty("mule.debug.host");
        // Allows a backlog of 50 pending connections; an unknown host name throws from getByName
        // and is logged as a port failure.
        try (ServerSocket serverSocket = new ServerSocket(serverPort, 50, host == null ? null : InetAddress.getByName(host))) {
            // Published so stopServer, running on another thread, can close it.
            listeningSocket = serverSocket;
            while (!isStopped()) {
                clientSocket = serverSocket.accept();
                threadPool.execute(new RemoteDebuggerSession(clientSocket, connectionHandler));
            }
        } catch (IOException e) {
            // stopServer closes the socket to end a blocked accept; that is no error
            if (!isStopped()) {
                logger.error("Cannot open port {}", this.serverPort, e);
            }
        } finally {
            // Also runs after a failed bind, so the pool is shut down on every exit path.
            stopServer();
            // Holds only the most recently accepted socket.
            if (clientSocket != null) {
                try {
                    clientSocket.close();
                } catch (IOException e) {
                    logger.error("Error closing client socket", e);
                }
            }
        }
        logger.info("Server stopped");
    }

    private synchronized boolean isStopped() {
        return this.isStopped;
    }

    public void startServer() {
        start();
    }

    /**
     * Called again from run's finally; closing an already closed ServerSocket has no effect.
     */
    public void stopServer() {
        isStopped = true;
        ServerSocket socket = listeningSocket;
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                logger.error("Error closing server socket", e);
            }
        }
        try {
            threadPool.shutdownNow();
        } catch (SecurityException e) {
            logger.error("Error shutting down the ExecutorService", e);
        }
    }
}
