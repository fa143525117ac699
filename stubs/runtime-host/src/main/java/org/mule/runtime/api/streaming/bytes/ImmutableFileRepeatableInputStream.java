// Stand-in for the runtime host type org.mule.runtime.api.streaming.bytes.ImmutableFileRepeatableInputStream: called members only.
package org.mule.runtime.api.streaming.bytes;

import java.io.File;
public interface ImmutableFileRepeatableInputStream {
  File getFile();
}
