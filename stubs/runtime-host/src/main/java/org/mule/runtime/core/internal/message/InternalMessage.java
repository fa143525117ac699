// Stand-in for the runtime host type org.mule.runtime.core.internal.message.InternalMessage: called members only.
package org.mule.runtime.core.internal.message;

import org.mule.runtime.api.message.Message;
public interface InternalMessage extends Message {
  interface PayloadBuilder extends Message.PayloadBuilder {}
  interface Builder extends Message.Builder, PayloadBuilder {}
}
