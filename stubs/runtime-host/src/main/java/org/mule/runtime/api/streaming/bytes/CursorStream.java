// Stand-in for the runtime host's byte streaming cursor.
package org.mule.runtime.api.streaming.bytes;

import java.io.InputStream;

public abstract class CursorStream extends InputStream {
}
