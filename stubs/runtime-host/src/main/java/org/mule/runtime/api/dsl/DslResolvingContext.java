// Stand-in for the runtime host type org.mule.runtime.api.dsl.DslResolvingContext: called members only.
package org.mule.runtime.api.dsl;

public interface DslResolvingContext {
  static DslResolvingContext nullDslResolvingContext() { return new DslResolvingContext() {}; }
}
