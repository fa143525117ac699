// Stand-in for the runtime host's SpanCustomizationInfo.
package org.mule.runtime.core.privileged.profiling.tracing;

import org.mule.runtime.core.api.event.CoreEvent;
public interface SpanCustomizationInfo {
  String getName(CoreEvent coreEvent);
  ChildSpanCustomizationInfo getChildSpanCustomizationInfo();
}
