// Stand-in for the host's TypedValue: only the members the project calls.
package org.mule.runtime.api.metadata;

public final class TypedValue<T> {

  private final T value;

  public TypedValue(T value) {
    this.value = value;
  }

  public T getValue() {
    return value;
  }
}
