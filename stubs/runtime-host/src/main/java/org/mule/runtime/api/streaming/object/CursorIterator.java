// Stand-in for the runtime host's object streaming cursor.
package org.mule.runtime.api.streaming.object;

import java.io.Closeable;
import java.util.Iterator;

public interface CursorIterator<T> extends Iterator<T>, Closeable {

  int getSize();
}
