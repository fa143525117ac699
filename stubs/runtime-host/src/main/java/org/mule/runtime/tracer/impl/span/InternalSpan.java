// Stand-in for the runtime host's InternalSpan.
package org.mule.runtime.tracer.impl.span;

import org.mule.runtime.api.profiling.tracing.Span;
public interface InternalSpan extends Span { void end(); }
