// Stand-in for the runtime host type org.mule.runtime.extension.api.declaration.type.ExtensionsTypeLoaderFactory: called members only.
package org.mule.runtime.extension.api.declaration.type;

import org.mule.metadata.api.ClassTypeLoader;
public abstract class ExtensionsTypeLoaderFactory {
  public static ExtensionsTypeLoaderFactory getDefault() {
    return new ExtensionsTypeLoaderFactory() {
      // Resolves no type here, unlike the runtime, which maps Java classes to metadata types.
      @Override public ClassTypeLoader createTypeLoader(ClassLoader classLoader) { return id -> java.util.Optional.empty(); }
    };
  }
  public abstract ClassTypeLoader createTypeLoader(ClassLoader classLoader);
}
