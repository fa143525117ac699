// Stand-in for the runtime host type org.mule.runtime.api.streaming.object.CursorIteratorProvider: called members only.
package org.mule.runtime.api.streaming.object;

import org.mule.runtime.api.streaming.CursorProvider;
public interface CursorIteratorProvider extends CursorProvider<CursorIterator> {}
