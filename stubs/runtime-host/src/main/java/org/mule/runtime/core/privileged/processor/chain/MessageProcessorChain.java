// Stand-in for the runtime host's MessageProcessorChain.
package org.mule.runtime.core.privileged.processor.chain;

import java.util.List;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.core.api.processor.Processor;
public interface MessageProcessorChain extends Processor, Lifecycle {
  List<Processor> getMessageProcessors();
  void setMuleContext(org.mule.runtime.core.api.MuleContext muleContext);
}
