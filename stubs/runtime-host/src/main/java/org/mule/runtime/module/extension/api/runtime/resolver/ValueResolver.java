// Stand-in for the runtime host type org.mule.runtime.module.extension.api.runtime.resolver.ValueResolver: called members only.
package org.mule.runtime.module.extension.api.runtime.resolver;

public interface ValueResolver<T> {
  boolean isDynamic();
}
