// Stand-in for the runtime host type org.mule.runtime.api.streaming.bytes.CursorStream: called members only.
package org.mule.runtime.api.streaming.bytes;

import java.io.InputStream;
import org.mule.runtime.api.streaming.Cursor;
public abstract class CursorStream extends InputStream implements Cursor {}
