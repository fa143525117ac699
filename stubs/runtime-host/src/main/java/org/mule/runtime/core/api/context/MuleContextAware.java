// Stand-in for the runtime host's callback that hands an object its context.
package org.mule.runtime.core.api.context;

import org.mule.runtime.core.api.MuleContext;

public interface MuleContextAware {

  void setMuleContext(MuleContext context);
}
