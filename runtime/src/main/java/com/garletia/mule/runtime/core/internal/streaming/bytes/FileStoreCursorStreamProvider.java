/*
 * Wraps an input stream in one buffer, chosen by the stream's runtime type, and opens
 * BufferedCursorStream cursors that all read through that buffer. Streams implementing either the
 * runtime API or the SDK ImmutableFileRepeatableInputStream get an
 * ImmutableFileStoreInputStreamBuffer that is given a supplier of their file. Any other stream
 * gets a FileStoreInputStreamBuffer, which keeps a rolling in-memory window and spills older bytes
 * to a temporary file. Releasing resources closes that shared buffer.
 */
package com.garletia.mule.runtime.core.internal.streaming.bytes;

import java.io.InputStream;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.streaming.bytes.CursorStream;
import org.mule.runtime.api.streaming.bytes.ImmutableFileRepeatableInputStream;
import org.mule.runtime.core.api.streaming.bytes.AbstractCursorStreamProvider;
import org.mule.runtime.core.api.streaming.bytes.ByteBufferManager;
import org.mule.runtime.core.api.streaming.bytes.FileStoreCursorStreamConfig;
import org.mule.runtime.core.internal.streaming.bytes.BufferedCursorStream;
import org.mule.runtime.core.internal.streaming.bytes.InputStreamBuffer;

public class FileStoreCursorStreamProvider extends AbstractCursorStreamProvider {

  /**
   * Created once in the constructor and shared by every cursor this provider opens.
   */
  private final InputStreamBuffer buffer;
  /**
   * Copied from the config at construction and passed to each cursor.
   */
  private final boolean eagerRead;

  public FileStoreCursorStreamProvider(InputStream wrappedStream, FileStoreCursorStreamConfig config,
                                       ByteBufferManager bufferManager, ComponentLocation originatingLocation,
                                       boolean trackCursorProviderClose) {
    super(wrappedStream, originatingLocation, trackCursorProviderClose);
    // Both immutable-file interface variants are checked; the file is passed as a supplier, so it
    // is fetched only when the buffer calls it.
    if (wrappedStream instanceof ImmutableFileRepeatableInputStream) {
      buffer = new ImmutableFileStoreInputStreamBuffer(wrappedStream,
                                                       () -> ((ImmutableFileRepeatableInputStream) wrappedStream).getFile(),
                                                       config, bufferManager);
    } else if (wrappedStream instanceof org.mule.sdk.api.streaming.bytes.ImmutableFileRepeatableInputStream) {
      buffer = new ImmutableFileStoreInputStreamBuffer(wrappedStream,
                                                       () -> ((org.mule.sdk.api.streaming.bytes.ImmutableFileRepeatableInputStream) wrappedStream)
                                                           .getFile(),
                                                       config, bufferManager);
    } else {
      // Fallback buffer; once maxInMemorySize bytes are buffered, it writes them to a temporary
      // file and frees its buckets.
      buffer = new FileStoreInputStreamBuffer(wrappedStream, config, bufferManager);
    }
    eagerRead = config.isEagerRead();
  }

  @Deprecated
  public FileStoreCursorStreamProvider(InputStream wrappedStream, FileStoreCursorStreamConfig config,
                                       ByteBufferManager bufferManager) {
    // Uses no originating location and turns close tracking off.
    this(wrappedStream, config, bufferManager, null, false);
  }


  /**
   * {@inheritDoc}
   */
  @Override
  protected final CursorStream doOpenCursor() {
    // Every call builds a new cursor over the same buffer instance.
    return new BufferedCursorStream(getBuffer(), this, eagerRead);
  }

  /**
   * @return a {@link InputStreamBuffer}
   */
  private InputStreamBuffer getBuffer() {
    return this.buffer;
  }

  /**
   * Closes the {@link #buffer}
   */
  @Override
  public void releaseResources() {
    // For a FileStoreInputStreamBuffer, this releases its allocated buckets and, if the temporary
    // file was created, closes and deletes it.
    buffer.close();
  }
}
