// Stand-in for the runtime host's repository of artifact class loaders by id.
package org.mule.runtime.module.artifact.api.classloader;

import java.util.Optional;

public interface ClassLoaderRepository {

  Optional<ClassLoader> find(String classLoaderId);

  Optional<String> getId(ClassLoader classLoader);
}
