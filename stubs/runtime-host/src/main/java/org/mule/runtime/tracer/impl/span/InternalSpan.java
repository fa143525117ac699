// Stand-in for the runtime host's InternalSpan.
package org.mule.runtime.tracer.impl.span;

import org.mule.runtime.api.profiling.tracing.Span;
public interface InternalSpan extends Span {
  void end();
  /** The span as an internal span; one that is not gets a view whose end does nothing. */
  static InternalSpan getAsInternalSpan(Span span) {
    if (span == null || span instanceof InternalSpan) {
      return (InternalSpan) span;
    }
    return new InternalSpan() {
      public void end() {}
      public String getName() { return span.getName(); }
      public Span getParent() { return span.getParent(); }
    };
  }
}
