// Stand-in for the runtime host type org.mule.runtime.core.internal.streaming.bytes.BufferedCursorStream: called members only.
package org.mule.runtime.core.internal.streaming.bytes;

import java.io.IOException;
import java.nio.ByteBuffer;
import org.mule.runtime.api.streaming.CursorProvider;
import org.mule.runtime.api.streaming.bytes.CursorStream;
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
/** A cursor over a shared buffer: each cursor keeps its own position. */
public class BufferedCursorStream extends CursorStream {
  private final InputStreamBuffer buffer;
  private final CursorStreamProvider provider;
  private long position = 0;
  private boolean released = false;
  public BufferedCursorStream(InputStreamBuffer buffer, CursorStreamProvider provider, boolean eagerRead) {
    this.buffer = buffer;
    this.provider = provider;
  }
  @Override public int read() throws IOException {
    byte[] one = new byte[1];
    int n = read(one, 0, 1);
    return n <= 0 ? -1 : one[0] & 0xff;
  }
  @Override public int read(byte[] b, int off, int len) throws IOException {
    if (released) {
      throw new IOException("Cursor is released");
    }
    if (len == 0) {
      return 0;
    }
    int n = buffer.get(ByteBuffer.wrap(b, off, len), position, len);
    if (n > 0) {
      position += n;
    }
    return n <= 0 ? -1 : n;
  }
  @Override public long getPosition() { return position; }
  @Override public void seek(long position) { this.position = position; }
  @Override public void release() { released = true; }
  @Override public boolean isReleased() { return released; }
  @Override public CursorProvider getProvider() { return provider; }
  @Override public void close() { release(); }
}
