// Stand-in for the runtime host's Span.
package org.mule.runtime.api.profiling.tracing;

public interface Span {
  String getName();
  Span getParent();
}
