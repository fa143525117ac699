// Stand-in for the runtime host type org.mule.runtime.extension.api.ExtensionConstants: called members only.
package org.mule.runtime.extension.api;

import org.mule.runtime.api.util.DataUnit;
public final class ExtensionConstants {
  private ExtensionConstants() {}
  public static final DataUnit DEFAULT_BYTE_STREAMING_BUFFER_DATA_UNIT = DataUnit.KB;
}
