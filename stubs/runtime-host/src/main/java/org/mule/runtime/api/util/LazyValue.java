// Stand-in for the runtime host type org.mule.runtime.api.util.LazyValue: called members only.
package org.mule.runtime.api.util;

import java.util.function.Consumer;
import java.util.function.Supplier;
public class LazyValue<T> implements Supplier<T> {
  private Supplier<T> supplier;
  private volatile boolean computed;
  private T value;
  public LazyValue(Supplier<T> supplier) { this.supplier = supplier; }
  public LazyValue(T value) { this.value = value; this.computed = true; }
  @Override public synchronized T get() {
    if (!computed) {
      value = supplier.get();
      computed = true;
      supplier = null;
    }
    return value;
  }
  public boolean isComputed() { return computed; }
  public void ifComputed(Consumer<T> consumer) {
    if (computed) {
      consumer.accept(value);
    }
  }
}
