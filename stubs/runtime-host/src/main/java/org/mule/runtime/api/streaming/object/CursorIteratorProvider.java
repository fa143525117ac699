// Stand-in for the runtime host's object streaming cursor provider.
package org.mule.runtime.api.streaming.object;

public interface CursorIteratorProvider {

  CursorIterator openCursor();
}
