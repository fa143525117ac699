// Stand-in for the runtime host type org.mule.runtime.core.api.streaming.bytes.AbstractCursorStreamProvider: called members only.
package org.mule.runtime.core.api.streaming.bytes;

import java.io.InputStream;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.streaming.bytes.CursorStream;
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
public abstract class AbstractCursorStreamProvider implements CursorStreamProvider {
  protected final InputStream wrappedStream;
  private final ComponentLocation originatingLocation;
  private volatile boolean closed = false;
  public AbstractCursorStreamProvider(InputStream wrappedStream, ComponentLocation originatingLocation,
                                      boolean trackCursorProviderClose) {
    this.wrappedStream = wrappedStream;
    this.originatingLocation = originatingLocation;
  }
  @Override public final CursorStream openCursor() {
    if (closed) {
      throw new IllegalStateException("Cannot open a new cursor on a closed stream");
    }
    return doOpenCursor();
  }
  protected abstract CursorStream doOpenCursor();
  @Override public void close() { closed = true; }
  @Override public boolean isClosed() { return closed; }
  @Override public ComponentLocation getOriginatingLocation() { return originatingLocation; }
}
