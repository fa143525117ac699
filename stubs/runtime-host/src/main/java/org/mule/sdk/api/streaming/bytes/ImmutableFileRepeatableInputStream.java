// Stand-in for the runtime host type org.mule.sdk.api.streaming.bytes.ImmutableFileRepeatableInputStream: called members only.
package org.mule.sdk.api.streaming.bytes;

import java.io.File;
public interface ImmutableFileRepeatableInputStream {
  File getFile();
}
