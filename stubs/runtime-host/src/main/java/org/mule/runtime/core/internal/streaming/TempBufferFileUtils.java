// Stand-in for the runtime host type org.mule.runtime.core.internal.streaming.TempBufferFileUtils: called members only.
package org.mule.runtime.core.internal.streaming;

import java.io.File;
import java.io.IOException;
public final class TempBufferFileUtils {
  private TempBufferFileUtils() {}
  public static File createBufferFile(String name) throws IOException {
    File file = File.createTempFile(name, ".buffer");
    file.deleteOnExit();
    return file;
  }
}
