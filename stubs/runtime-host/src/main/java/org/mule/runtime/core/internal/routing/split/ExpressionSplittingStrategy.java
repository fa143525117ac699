// Stand-in for the runtime host's ExpressionSplittingStrategy: the splitter.
package org.mule.runtime.core.internal.routing.split;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;
/** Splits the value of an expression (the payload by default) into its items. */
public class ExpressionSplittingStrategy implements SplittingStrategy<CoreEvent, Iterator<TypedValue<?>>> {
  public static final String DEFAULT_SPLIT_EXPRESSION = "#[payload]";
  private final ExpressionManager expressionManager;
  private final String expression;
  public ExpressionSplittingStrategy(ExpressionManager expressionManager) { this(expressionManager, DEFAULT_SPLIT_EXPRESSION); }
  public ExpressionSplittingStrategy(ExpressionManager expressionManager, String expression) { this.expressionManager = expressionManager; this.expression = expression; }
  public Iterator<TypedValue<?>> split(CoreEvent event) {
    Object value = expressionManager.evaluate(expression, event).getValue();
    Iterator<?> items;
    if (value == null) {
      items = Collections.emptyIterator();
    } else if (value instanceof Iterator) {
      items = (Iterator<?>) value;
    } else if (value instanceof Iterable) {
      items = ((Iterable<?>) value).iterator();
    } else if (value instanceof Object[]) {
      items = Arrays.asList((Object[]) value).iterator();
    } else if (value instanceof Map) {
      items = ((Map<?, ?>) value).entrySet().iterator();
    } else {
      items = Collections.singletonList(value).iterator();
    }
    return new Iterator<TypedValue<?>>() {
      public boolean hasNext() { return items.hasNext(); }
      public TypedValue<?> next() { Object o = items.next(); return o instanceof TypedValue ? (TypedValue<?>) o : TypedValue.of(o); }
    };
  }
}
