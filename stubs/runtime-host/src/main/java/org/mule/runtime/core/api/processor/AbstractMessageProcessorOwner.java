// Stand-in for the runtime host's AbstractMessageProcessorOwner.
package org.mule.runtime.core.api.processor;

import jakarta.inject.Inject;
import java.util.List;
import org.mule.runtime.api.component.AbstractComponent;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Lifecycle;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.slf4j.LoggerFactory;
/** A component that owns processors and passes its lifecycle to them. */
public abstract class AbstractMessageProcessorOwner extends AbstractComponent implements Lifecycle {
  @Inject
  protected MuleContext muleContext;
  @Inject
  protected ConfigurationComponentLocator locator;
  public void initialise() throws InitialisationException {
    for (Object p : getOwnedObjects()) { LifecycleUtils.initialiseIfNeeded(p, muleContext); }
  }
  public void start() throws MuleException { for (Object p : getOwnedObjects()) { LifecycleUtils.startIfNeeded(p); } }
  public void stop() throws MuleException { for (Object p : getOwnedObjects()) { LifecycleUtils.stopIfNeeded(p); } }
  public void dispose() { for (Object p : getOwnedObjects()) { LifecycleUtils.disposeIfNeeded(p, LoggerFactory.getLogger(getClass())); } }
  public void setMuleContext(MuleContext context) { this.muleContext = context; }
  protected List<?> getOwnedObjects() { return getOwnedMessageProcessors(); }
  protected abstract List<org.mule.runtime.core.api.processor.Processor> getOwnedMessageProcessors();
}
