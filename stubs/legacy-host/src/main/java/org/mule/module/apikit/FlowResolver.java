// Stand-in for the host's APIkit org.mule.module.apikit.FlowResolver: called members only.
package org.mule.module.apikit;

import org.mule.construct.Flow;

public interface FlowResolver {
    Flow getFlow();
}
