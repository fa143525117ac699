// Stand-in for the runtime host type org.mule.runtime.extension.api.loader.ExtensionModelLoadingRequest: called members only.
package org.mule.runtime.extension.api.loader;

import org.mule.runtime.api.dsl.DslResolvingContext;
public final class ExtensionModelLoadingRequest {
  private final ClassLoader classLoader;
  private final DslResolvingContext dslResolvingContext;
  private ExtensionModelLoadingRequest(ClassLoader classLoader, DslResolvingContext dslResolvingContext) {
    this.classLoader = classLoader;
    this.dslResolvingContext = dslResolvingContext;
  }
  public static Builder builder(ClassLoader classLoader, DslResolvingContext dslResolvingContext) { return new Builder(classLoader, dslResolvingContext); }
  public ClassLoader getExtensionClassLoader() { return classLoader; }
  public DslResolvingContext getDslResolvingContext() { return dslResolvingContext; }
  public static final class Builder {
    private final ClassLoader classLoader;
    private final DslResolvingContext dslResolvingContext;
    private Builder(ClassLoader classLoader, DslResolvingContext dslResolvingContext) {
      this.classLoader = classLoader;
      this.dslResolvingContext = dslResolvingContext;
    }
    public ExtensionModelLoadingRequest build() { return new ExtensionModelLoadingRequest(classLoader, dslResolvingContext); }
  }
}
