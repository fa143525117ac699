// Stand-in for the runtime host type org.mule.runtime.core.api.processor.ReactiveProcessor: called members only.
package org.mule.runtime.core.api.processor;

import java.util.function.Function;
import org.mule.runtime.core.api.event.CoreEvent;
import org.reactivestreams.Publisher;
public interface ReactiveProcessor extends Function<Publisher<CoreEvent>, Publisher<CoreEvent>> {
  default ProcessingType getProcessingType() { return ProcessingType.CPU_LITE; }
  enum ProcessingType { CPU_LITE, BLOCKING, IO_RW, CPU_INTENSIVE, CPU_LITE_ASYNC }
}
