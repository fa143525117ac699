// Stand-in for the runtime host's ComponentExecutionInitialSpanInfo.
package org.mule.runtime.core.api.tracing.customization;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.tracer.api.span.info.InitialSpanInfo;
public class ComponentExecutionInitialSpanInfo implements InitialSpanInfo {
  protected final Component component;
  public ComponentExecutionInitialSpanInfo(Component component) { this.component = component; }
  public String getName() { return component.getLocation() == null ? "" : component.getLocation().getLocation(); }
}
