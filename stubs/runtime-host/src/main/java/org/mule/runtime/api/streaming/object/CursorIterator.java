// Stand-in for the runtime host type org.mule.runtime.api.streaming.object.CursorIterator: called members only.
package org.mule.runtime.api.streaming.object;

import java.util.Iterator;
import org.mule.runtime.api.streaming.Cursor;
public interface CursorIterator<T> extends Iterator<T>, Cursor {
  /** The number of items, -1 when the cursor does not know it. */
  default int getSize() { return -1; }
}
