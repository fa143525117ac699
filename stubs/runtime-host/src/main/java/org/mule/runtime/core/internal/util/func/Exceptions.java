// Stand-in for the runtime host type org.mule.runtime.core.internal.util.func.Exceptions: called members only.
package org.mule.runtime.core.internal.util.func;

import java.util.function.Consumer;
import java.util.function.Function;
public final class Exceptions {
  private Exceptions() {}
  public interface CheckedFunction<T, R> { R apply(T t) throws Exception; }
  public interface CheckedConsumer<T> { void accept(T t) throws Exception; }
  private static RuntimeException propagate(Exception e) {
    return e instanceof RuntimeException ? (RuntimeException) e : new CheckedException(e);
  }
  public static <T, R> Function<T, R> checkedFunction(CheckedFunction<T, R> function) {
    return t -> {
      try {
        return function.apply(t);
      } catch (Exception e) {
        throw propagate(e);
      }
    };
  }
  public static <T> Consumer<T> checkedConsumer(CheckedConsumer<T> consumer) {
    return t -> {
      try {
        consumer.accept(t);
      } catch (Exception e) {
        throw propagate(e);
      }
    };
  }
  /** Carries a checked exception through functional code. */
  public static final class CheckedException extends RuntimeException {
    CheckedException(Throwable cause) { super(cause); }
  }
}
