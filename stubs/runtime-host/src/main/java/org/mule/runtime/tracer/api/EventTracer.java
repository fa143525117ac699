// Stand-in for the runtime host's EventTracer: the event tracer.
package org.mule.runtime.tracer.api;

import java.util.Map;
import java.util.Optional;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.tracer.api.context.getter.DistributedTraceContextGetter;
import org.mule.runtime.tracer.api.span.info.InitialSpanInfo;
import org.mule.runtime.tracer.impl.span.InternalSpan;
public interface EventTracer<T> {
  Optional<InternalSpan> startSpan(T event, InitialSpanInfo spanInfo);
  void endCurrentSpan(T event);
  void injectDistributedTraceContext(EventContext eventContext, DistributedTraceContextGetter getter);
  Map<String, String> getDistributedTraceContextMap(T event);
}
