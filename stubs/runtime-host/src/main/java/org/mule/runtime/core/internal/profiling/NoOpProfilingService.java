// Stand-in for the runtime host's NoOpProfilingService: the profiling service, with tracing off.
package org.mule.runtime.core.internal.profiling;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.tracer.api.EventTracer;
import org.mule.runtime.tracer.api.context.getter.DistributedTraceContextGetter;
import org.mule.runtime.tracer.api.span.info.InitialSpanInfo;
import org.mule.runtime.tracer.impl.span.InternalSpan;
/** Tracing is off: no spans are started and the trace context is empty. */
public class NoOpProfilingService implements InternalProfilingService {
  private final EventTracer<CoreEvent> tracer = new EventTracer<CoreEvent>() {
    public Optional<InternalSpan> startSpan(CoreEvent event, InitialSpanInfo spanInfo) { return Optional.empty(); }
    public void endCurrentSpan(CoreEvent event) {}
    public void injectDistributedTraceContext(EventContext eventContext, DistributedTraceContextGetter getter) {}
    public Map<String, String> getDistributedTraceContextMap(CoreEvent event) { return Collections.emptyMap(); }
  };
  public EventTracer<CoreEvent> getCoreEventTracer() { return tracer; }
}
