package com.garletia.mule.runtime.example;

import com.garletia.mule.runtime.core.internal.streaming.EEStreamingManager;
import com.garletia.mule.runtime.example.host.HostServices;
import com.garletia.mule.runtime.example.host.MiniHost;
import com.garletia.mule.runtime.internal.dsl.FileStoreCursorStreamProviderObjectFactory;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
import org.mule.runtime.api.util.DataUnit;
import org.mule.runtime.core.internal.event.DefaultEventContext;

/**
 * Makes a file's stream repeatable the way {@code <ee:repeatable-file-store-stream inMemorySize="N" bufferUnit="BYTE"/>}
 * does: the first N bytes stay in memory, the rest goes to a temporary buffer file. Reads the stream twice through two
 * cursors and prints the size and SHA-256 of each read. Usage: StreamingExample FILE IN_MEMORY_BYTES
 */
public class StreamingExample {

  /**
   * Injecting before initialise lets the manager start with the host's services already in its
   * fields.
   */
  public static void main(String[] args) throws Exception {
    MiniHost host = new MiniHost("streaming-example");
    HostServices.configure(host);
    EEStreamingManager streamingManager = host.inject(new EEStreamingManager());
    streamingManager.initialise();
    // Registered only after initialise, so anything injected later by type or under this name gets
    // a started manager.
    host.register("_muleStreamingManager", streamingManager);

    // The size is read as bytes (DataUnit.BYTE); a non-numeric second argument throws
    // NumberFormatException here.
    FileStoreCursorStreamProviderObjectFactory objectFactory =
        host.inject(new FileStoreCursorStreamProviderObjectFactory(Integer.parseInt(args[1]), DataUnit.BYTE, false));
    CursorStreamProvider provider = (CursorStreamProvider) objectFactory.doGetObject()
        .of(new DefaultEventContext("streaming-example"), new FileInputStream(args[0]), null);
    // Both passes open a new cursor on the same provider and start again from byte 0, so the two
    // lines should show the same size and digest.
    for (int read = 1; read <= 2; read++) {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      long size = 0;
      try (InputStream cursor = provider.openCursor()) {
        byte[] buffer = new byte[1000];
        int n;
        // The buffer is never empty, so read returns 0 only at no point; -1 marks the end of the
        // stream.
        while ((n = cursor.read(buffer)) > 0) {
          digest.update(buffer, 0, n);
          size += n;
        }
      }
      System.out.println("read " + read + ": " + size + " bytes, sha256 " + HexFormat.of().formatHex(digest.digest()));
    }
    // Runs only after both cursors are closed by their try blocks.
    provider.releaseResources();
  }
}
