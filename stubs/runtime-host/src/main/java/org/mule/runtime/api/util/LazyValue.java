// Stand-in for the host lazily computed value.
package org.mule.runtime.api.util;

import java.util.function.Supplier;

public class LazyValue<T> implements Supplier<T> {

  private Supplier<T> supplier;
  private volatile boolean computed;
  private T value;

  public LazyValue(Supplier<T> supplier) {
    this.supplier = supplier;
  }

  @Override
  public T get() {
    if (!computed) {
      synchronized (this) {
        if (!computed) {
          value = supplier.get();
          computed = true;
          supplier = null;
        }
      }
    }
    return value;
  }
}
