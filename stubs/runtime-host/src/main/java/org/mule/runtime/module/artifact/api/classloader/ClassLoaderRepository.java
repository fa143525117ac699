// Stand-in for the runtime host type org.mule.runtime.module.artifact.api.classloader.ClassLoaderRepository: called members only.
package org.mule.runtime.module.artifact.api.classloader;

import java.util.Optional;
public interface ClassLoaderRepository {
  Optional<ClassLoader> find(String classLoaderId);
  Optional<String> getId(ClassLoader classLoader);
}
