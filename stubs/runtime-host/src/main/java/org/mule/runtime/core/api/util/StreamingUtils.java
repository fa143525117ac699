// Stand-in for the runtime host's StreamingUtils.
package org.mule.runtime.core.api.util;

import org.mule.runtime.api.metadata.TypedValue;
public final class StreamingUtils {
  /** The value itself; repeatable streams are not used by this stand-in. */
  public static <T> TypedValue<T> consumeRepeatableValue(TypedValue<T> value) { return value; }
}
