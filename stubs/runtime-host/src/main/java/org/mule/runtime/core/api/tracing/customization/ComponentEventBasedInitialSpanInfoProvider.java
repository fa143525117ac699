// Stand-in for the runtime host's ComponentEventBasedInitialSpanInfoProvider.
package org.mule.runtime.core.api.tracing.customization;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.tracer.api.span.info.InitialSpanInfo;
public class ComponentEventBasedInitialSpanInfoProvider {
  protected final Component component;
  public ComponentEventBasedInitialSpanInfoProvider(Component component) { this.component = component; }
  public InitialSpanInfo get(CoreEvent coreEvent) { return new ComponentExecutionInitialSpanInfo(component); }
}
