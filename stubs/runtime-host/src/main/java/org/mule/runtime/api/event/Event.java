// Stand-in for the runtime host's event.
package org.mule.runtime.api.event;

import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.message.Error;
import org.mule.runtime.api.message.ItemSequenceInfo;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;

public interface Event {

  EventContext getContext();

  Message getMessage();

  Map<String, TypedValue<?>> getVariables();

  Optional<Error> getError();

  Optional<ItemSequenceInfo> getItemSequenceInfo();

  String getCorrelationId();

  BindingContext asBindingContext();
}
