// Stand-in for the runtime host's InitialSpanInfoProvider.
package org.mule.runtime.tracer.customization.api;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.tracer.api.span.info.InitialSpanInfo;
public interface InitialSpanInfoProvider {
  InitialSpanInfo getInitialSpanInfo(Component component, String suffix, String overriddenName);
}
