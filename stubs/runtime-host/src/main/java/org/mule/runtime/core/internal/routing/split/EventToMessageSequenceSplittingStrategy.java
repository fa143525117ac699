// Stand-in for the runtime host's EventToMessageSequenceSplittingStrategy.
package org.mule.runtime.core.internal.routing.split;

import java.util.Iterator;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.event.CoreEvent;
public class EventToMessageSequenceSplittingStrategy implements SplittingStrategy<CoreEvent, MessageSequence<?>> {
  private final ExpressionSplittingStrategy expressionSplittingStrategy;
  public EventToMessageSequenceSplittingStrategy(ExpressionSplittingStrategy expressionSplittingStrategy) { this.expressionSplittingStrategy = expressionSplittingStrategy; }
  public MessageSequence<?> split(CoreEvent event) {
    final Iterator<TypedValue<?>> it = expressionSplittingStrategy.split(event);
    return new MessageSequence<TypedValue<?>>() {
      public Integer size() { return null; }
      public boolean isEmpty() { return !it.hasNext(); }
      public boolean hasNext() { return it.hasNext(); }
      public TypedValue<?> next() { return it.next(); }
    };
  }
}
