// Stand-in for the runtime host's processor interceptor.
package org.mule.runtime.api.interception;

import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.component.location.ComponentLocation;

public interface ProcessorInterceptor {

  default void before(ComponentLocation location, Map<String, ProcessorParameterValue> parameters, InterceptionEvent event) {}

  default void after(ComponentLocation location, InterceptionEvent event, Optional<Throwable> thrown) {}
}
