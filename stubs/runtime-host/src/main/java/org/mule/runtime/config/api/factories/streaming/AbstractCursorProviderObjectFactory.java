// Stand-in for the runtime host type org.mule.runtime.config.api.factories.streaming.AbstractCursorProviderObjectFactory: called members only.
package org.mule.runtime.config.api.factories.streaming;

import jakarta.inject.Inject;
import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.core.api.streaming.StreamingManager;
import org.mule.runtime.dsl.api.component.AbstractComponentFactory;
public abstract class AbstractCursorProviderObjectFactory<T> extends AbstractComponentFactory<T> {
  @Inject
  protected StreamingManager streamingManager;
  @Inject
  protected FeatureFlaggingService ffService;
}
