// Stand-in for the older-generation host's org.mule.api.context.MuleContextAware: called members only.
package org.mule.api.context;

import org.mule.api.MuleContext;

public interface MuleContextAware {
    void setMuleContext(MuleContext context);
}
