// Stand-in for the runtime host's BindingContextUtils.
package org.mule.runtime.api.el;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
public final class BindingContextUtils {
  public static final String PAYLOAD = "payload";
  public static final String ATTRIBUTES = "attributes";
  public static final String MESSAGE = "message";
  /** The bindings a target-value expression sees: the result message, its payload and attributes. */
  public static BindingContext getTargetBindingContext(Message message) {
    return BindingContext.builder()
        .addBinding(PAYLOAD, message.getPayload())
        .addBinding(ATTRIBUTES, message.getAttributes())
        .addBinding(MESSAGE, TypedValue.of(message))
        .build();
  }
}
