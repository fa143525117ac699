// Stand-in for the runtime host's CoreEventSpanUtils.
package org.mule.runtime.core.internal.profiling.tracing.event.span;

import org.mule.runtime.api.component.location.ComponentLocation;
public final class CoreEventSpanUtils {
  public static String getLocationAsString(ComponentLocation location) { return location == null ? "unknown" : location.getLocation(); }
}
