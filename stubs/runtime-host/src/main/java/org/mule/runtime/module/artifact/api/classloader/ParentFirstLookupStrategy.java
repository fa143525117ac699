// Stand-in for the runtime host's parent-first lookup.
package org.mule.runtime.module.artifact.api.classloader;

import java.util.ArrayList;
import java.util.List;

public class ParentFirstLookupStrategy implements LookupStrategy {

  public static final LookupStrategy PARENT_FIRST = new ParentFirstLookupStrategy();

  @Override
  public List<ClassLoader> getClassLoaders(ClassLoader classLoader) {
    List<ClassLoader> classLoaders = new ArrayList<>();
    if (classLoader.getParent() != null) {
      classLoaders.add(classLoader.getParent());
    }
    classLoaders.add(classLoader);
    return classLoaders;
  }
}
