// Stand-in for the runtime host's class lookup policy.
package org.mule.runtime.module.artifact.api.classloader;

public interface ClassLoaderLookupPolicy {
  LookupStrategy getClassLookupStrategy(String className);
}
