package com.garletia.mule.debugger.remote;

import com.garletia.mule.debugger.client.IDebuggerClientConnectionHandler;
import com.garletia.mule.debugger.client.impl.ClientCommunicationService;
import com.garletia.mule.debugger.transport.SerializeDebuggerProtocol;

import java.io.IOException;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One client connection: speaks the serialized debugger protocol over the socket and hands the session to the
 * connection handler, which blocks until the client disconnects.
 */
public class RemoteDebuggerSession implements Runnable {

  private static final Logger logger = LoggerFactory.getLogger(RemoteDebuggerSession.class);

  private final Socket clientSocket;
  private final IDebuggerClientConnectionHandler connectionHandler;

  public RemoteDebuggerSession(Socket clientSocket, IDebuggerClientConnectionHandler connectionHandler) {
    this.clientSocket = clientSocket;
    this.connectionHandler = connectionHandler;
  }

  @Override
  public void run() {
    logger.info("Debugger client connected from {}", clientSocket.getRemoteSocketAddress());
    SerializeDebuggerProtocol protocol = null;
    try {
      // The streams are opened inside the try, so the socket is still closed if opening them
      // fails.
      protocol = new SerializeDebuggerProtocol(clientSocket.getInputStream(), clientSocket.getOutputStream());
      // Blocks for the whole session; when it returns, the client is gone and cleanup follows.
      connectionHandler.connectClient(new ClientCommunicationService(protocol));
    } catch (IOException e) {
      logger.error("Error opening debugger client streams", e);
    } finally {
      // protocol stays null when opening the streams failed, and then only the socket is closed.
      if (protocol != null) {
        protocol.close();
      }
      try {
        clientSocket.close();
      } catch (IOException e) {
        logger.error("Error closing client socket", e);
      }
      logger.info("Debugger client session ended");
    }
  }
}
