// Stand-in for the runtime host's typed value: called members only.
package org.mule.runtime.api.metadata;

public final class TypedValue<T> {

  private final T value;
  private final DataType dataType;

  public TypedValue(T value, DataType dataType) {
    this.value = value;
    this.dataType = dataType;
  }

  public T getValue() {
    return value;
  }

  public DataType getDataType() {
    return dataType;
  }
}
