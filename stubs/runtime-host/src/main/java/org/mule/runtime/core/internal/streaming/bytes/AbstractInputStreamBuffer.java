// Stand-in for the runtime host type org.mule.runtime.core.internal.streaming.bytes.AbstractInputStreamBuffer: called members only.
package org.mule.runtime.core.internal.streaming.bytes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.mule.runtime.core.api.streaming.bytes.ByteBufferManager;
public abstract class AbstractInputStreamBuffer implements InputStreamBuffer {
  private final InputStream stream;
  protected final ByteBufferManager bufferManager;
  protected final boolean eagerRead;
  private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
  protected final Lock readLock = lock.readLock();
  protected final Lock writeLock = lock.writeLock();
  protected volatile boolean streamFullyConsumed = false;
  private boolean closed = false;
  public AbstractInputStreamBuffer(InputStream stream, ByteBufferManager bufferManager, boolean eagerRead) {
    this.stream = stream;
    this.bufferManager = bufferManager;
    this.eagerRead = eagerRead;
  }
  @Override
  public final int get(ByteBuffer destination, long position, int length) {
    ByteBuffer data = doGet(position, Math.min(length, destination.remaining()));
    if (data == null || !data.hasRemaining()) {
      return -1;
    }
    int count = Math.min(data.remaining(), destination.remaining());
    data.limit(data.position() + count);
    destination.put(data);
    return count;
  }
  /** Reads from the stream into the buffer's free space; -1 and marks the stream consumed at its end. */
  protected int consumeStream(ByteBuffer buffer) throws IOException {
    int read = stream.read(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining());
    if (read < 0) {
      streamFullyConsumed = true;
      return -1;
    }
    buffer.position(buffer.position() + read);
    return read;
  }
  protected abstract ByteBuffer doGet(long position, int length);
  protected abstract ByteBuffer copy(long position, int length);
  protected abstract void doClose();
  @Override
  public final void close() {
    writeLock.lock();
    try {
      if (!closed) {
        closed = true;
        doClose();
        try {
          stream.close();
        } catch (IOException e) {
          // nothing more to do with it
        }
      }
    } finally {
      writeLock.unlock();
    }
  }
}
