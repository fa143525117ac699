// Stand-in for the runtime host's folder helpers: the base folder comes from the mule.base system property, or is
// mule.home when no base is set.
package org.mule.runtime.core.internal.util;

import java.io.File;
import java.util.Optional;

public class StandaloneServerUtils {

  public static Optional<File> getMuleBase() {
    String base = System.getProperty("mule.base", System.getProperty("mule.home"));
    return base == null ? Optional.empty() : Optional.of(new File(base));
  }
}
