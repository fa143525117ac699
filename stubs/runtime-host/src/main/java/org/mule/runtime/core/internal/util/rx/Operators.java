// Stand-in for the runtime host type org.mule.runtime.core.internal.util.rx.Operators: called members only.
package org.mule.runtime.core.internal.util.rx;

import java.util.function.BiConsumer;
import java.util.function.Function;
import reactor.core.publisher.SynchronousSink;
public final class Operators {
  private Operators() {}
  /** Maps each item and drops it when the mapping gives null. */
  public static <T, R> BiConsumer<T, SynchronousSink<R>> nullSafeMap(Function<T, R> mapper) {
    return (item, sink) -> {
      R result = mapper.apply(item);
      if (result != null) {
        sink.next(result);
      }
    };
  }
}
