// Stand-in for the runtime host type org.mule.runtime.core.internal.streaming.bytes.ByteArrayCursorStreamProvider: called members only.
package org.mule.runtime.core.internal.streaming.bytes;

import java.io.IOException;
import org.mule.runtime.api.streaming.CursorProvider;
import org.mule.runtime.api.streaming.bytes.CursorStream;
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
public class ByteArrayCursorStreamProvider implements CursorStreamProvider {
  private final byte[] content;
  private boolean closed;
  public ByteArrayCursorStreamProvider(byte[] content) { this.content = content; }
  @Override public CursorStream openCursor() {
    return new CursorStream() {
      private int position;
      private boolean released;
      @Override public int read() { return position < content.length ? content[position++] & 0xff : -1; }
      @Override public int read(byte[] b, int off, int len) {
        if (position >= content.length) {
          return -1;
        }
        int n = Math.min(len, content.length - position);
        System.arraycopy(content, position, b, off, n);
        position += n;
        return n;
      }
      @Override public long getPosition() { return position; }
      @Override public void seek(long p) throws IOException { position = Math.toIntExact(p); }
      @Override public void release() { released = true; }
      @Override public boolean isReleased() { return released; }
      @Override public CursorProvider getProvider() { return ByteArrayCursorStreamProvider.this; }
    };
  }
  @Override public void close() { closed = true; }
  @Override public void releaseResources() {}
  @Override public boolean isClosed() { return closed; }
}
