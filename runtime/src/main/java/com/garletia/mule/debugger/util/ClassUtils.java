package com.garletia.mule.debugger.util;

import java.util.Set;

/**
 * Class helpers of the debugger.
 */
public final class ClassUtils {

  private static final Set<Class<?>> WRAPPER_TYPES = Set.of(Boolean.class, Byte.class, Character.class, Short.class,
                                                            Integer.class, Long.class, Float.class, Double.class,
                                                            Void.class);

  private ClassUtils() {}

  /**
   * True only for the boxed primitives and Void. Primitive classes such as int.class give false.
   * Set.of throws NullPointerException on contains(null).
   */
  public static boolean isWrapperType(Class<?> type) {
    return WRAPPER_TYPES.contains(type);
  }
}
