// Stand-in for the runtime host's event seen by an interceptor.
package org.mule.runtime.api.interception;

import java.util.Map;

import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;

public interface InterceptionEvent extends Event {

  InterceptionEvent message(Message message);

  InterceptionEvent variables(Map<String, ?> variables);

  InterceptionEvent addVariable(String key, Object value);

  InterceptionEvent removeVariable(String key);
}
