// Stand-in for the runtime host's InternalProfilingService.
package org.mule.runtime.core.internal.profiling;

import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.tracer.api.EventTracer;
public interface InternalProfilingService { EventTracer<CoreEvent> getCoreEventTracer(); }
