// Stand-in for the runtime host type org.mule.runtime.api.metadata.TypedValue: called members only.
package org.mule.runtime.api.metadata;

import java.io.Serializable;
import java.util.Objects;
import java.util.OptionalLong;
public final class TypedValue<T> implements Serializable {
  private final T value;
  private final DataType dataType;
  private final transient OptionalLong length;
  public TypedValue(T value, DataType dataType) { this(value, dataType, OptionalLong.empty()); }
  public TypedValue(T value, DataType dataType, OptionalLong length) {
    this.value = value;
    this.dataType = dataType == null ? DataType.fromObject(value) : dataType;
    this.length = length;
  }
  public static <T> TypedValue<T> of(T value) { return new TypedValue<>(value, DataType.fromObject(value)); }
  public T getValue() { return value; }
  public DataType getDataType() { return dataType; }
  /** The given length, or the length of a byte array value. */
  public OptionalLong getByteLength() {
    if (length != null && length.isPresent()) {
      return length;
    }
    return value instanceof byte[] ? OptionalLong.of(((byte[]) value).length) : OptionalLong.empty();
  }
  @Override public boolean equals(Object o) {
    return o instanceof TypedValue && Objects.deepEquals(value, ((TypedValue<?>) o).value)
        && Objects.equals(dataType, ((TypedValue<?>) o).dataType);
  }
  @Override public int hashCode() { return Objects.hash(value, dataType); }
  @Override public String toString() { return "TypedValue[value: '" + value + "', dataType: '" + dataType + "']"; }
}
