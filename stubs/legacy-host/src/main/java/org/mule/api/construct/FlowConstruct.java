// Stand-in for the older-generation host's org.mule.api.construct.FlowConstruct: called members only.
package org.mule.api.construct;

import org.mule.api.MuleContext;

public interface FlowConstruct {
    String getName();
    MuleContext getMuleContext();
}
