// Stand-in for the runtime host type org.mule.runtime.core.api.processor.Processor: called members only.
package org.mule.runtime.core.api.processor;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;
import org.reactivestreams.Publisher;
import reactor.core.publisher.Flux;
import static org.mule.runtime.core.internal.util.func.Exceptions.checkedFunction;
public interface Processor extends ReactiveProcessor {
  CoreEvent process(CoreEvent event) throws MuleException;
  @Override
  default Publisher<CoreEvent> apply(Publisher<CoreEvent> publisher) {
    return Flux.from(publisher).handle(org.mule.runtime.core.internal.util.rx.Operators.nullSafeMap(checkedFunction(this::process)));
  }
}
