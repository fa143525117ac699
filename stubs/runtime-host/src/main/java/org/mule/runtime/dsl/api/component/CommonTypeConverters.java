// Stand-in for the runtime host's CommonTypeConverters.
package org.mule.runtime.dsl.api.component;

public final class CommonTypeConverters {
  public static <T extends Enum> TypeConverter<String, T> stringToEnumConverter(Class<T> enumType) {
    return value -> (T) Enum.valueOf(enumType, value);
  }
}
