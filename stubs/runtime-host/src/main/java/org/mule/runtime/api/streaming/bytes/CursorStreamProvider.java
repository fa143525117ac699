// Stand-in for the runtime host type org.mule.runtime.api.streaming.bytes.CursorStreamProvider: called members only.
package org.mule.runtime.api.streaming.bytes;

import org.mule.runtime.api.streaming.CursorProvider;
public interface CursorStreamProvider extends CursorProvider<CursorStream> {}
