// Stand-in for the runtime host's AbstractDefaultAttributesResolvingSpanCustomizationInfo.
package org.mule.runtime.core.internal.profiling.tracing.event.span;

import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.privileged.profiling.tracing.SpanCustomizationInfo;
public abstract class AbstractDefaultAttributesResolvingSpanCustomizationInfo implements SpanCustomizationInfo {
  public abstract String getLocationAsString(CoreEvent coreEvent);
}
