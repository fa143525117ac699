// Stand-in for the runtime host's folder helpers: the base folder comes from the mule.base system property.
package org.mule.runtime.core.internal.util;

import java.io.File;
import java.util.Optional;

public class StandaloneServerUtils {

  public static Optional<File> getMuleBase() {
    String base = System.getProperty("mule.base");
    return base == null ? Optional.empty() : Optional.of(new File(base));
  }
}
