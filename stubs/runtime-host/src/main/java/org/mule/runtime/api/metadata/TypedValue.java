// Stand-in for the runtime host's value with its data type.
package org.mule.runtime.api.metadata;

import java.io.Serializable;

public final class TypedValue<T> implements Serializable {

  private final T value;
  private final DataType dataType;

  public TypedValue(T value, DataType dataType) {
    this.value = value;
    this.dataType = dataType == null ? DataType.fromObject(value) : dataType;
  }

  public static <T> TypedValue<T> of(T value) {
    return new TypedValue<>(value, DataType.fromObject(value));
  }

  public T getValue() { return value; }

  public DataType getDataType() { return dataType; }

  @Override
  public String toString() {
    return "TypedValue[value: '" + value + "', dataType: '" + dataType + "']";
  }
}
