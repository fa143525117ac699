// Stand-in for the runtime host's source interceptor.
package org.mule.runtime.api.interception;

import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.component.location.ComponentLocation;

public interface SourceInterceptor {

  default void beforeCallback(ComponentLocation location, Map<String, ProcessorParameterValue> parameters,
                              InterceptionEvent event) {}

  default void afterCallback(ComponentLocation location, InterceptionEvent event, Optional<Throwable> thrown) {}
}
