// Stand-in for the runtime host's class lookup strategy.
package org.mule.runtime.module.artifact.api.classloader;

import java.util.List;

public interface LookupStrategy {
  List<ClassLoader> getClassLoaders(ClassLoader classLoader);
}
