// Stand-in for the runtime host type org.mule.runtime.core.internal.streaming.StreamingUtils: called members only.
package org.mule.runtime.core.internal.streaming;

import java.io.IOException;
import java.io.InputStream;
import org.apache.commons.io.IOUtils;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.streaming.bytes.CursorStreamProvider;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.streaming.StreamingManager;
public final class StreamingUtils {
  private StreamingUtils() {}
  /** Reads a repeatable byte payload into a byte array, so the event no longer depends on the stream. */
  public static CoreEvent consumeRepeatablePayload(CoreEvent event) throws IOException {
    TypedValue<Object> payload = event.getMessage().getPayload();
    if (!(payload.getValue() instanceof CursorStreamProvider)) {
      return event;
    }
    byte[] bytes;
    try (InputStream in = ((CursorStreamProvider) payload.getValue()).openCursor()) {
      bytes = IOUtils.toByteArray(in);
    }
    TypedValue<byte[]> consumed = new TypedValue<>(bytes, DataType.builder(payload.getDataType()).type(byte[].class).build());
    return CoreEvent.builder(event).message(Message.builder(event.getMessage()).payload(consumed).build()).build();
  }
  /** The plain host hands the value over unchanged; its cursor provider stays open for the event's life. */
  public static TypedValue updateTypedValueForStreaming(TypedValue value, EventContext eventContext, StreamingManager streamingManager) {
    // The context and the manager are ignored here. The runtime registers cursor providers with
    // the streaming manager.
    return value;
  }
}
