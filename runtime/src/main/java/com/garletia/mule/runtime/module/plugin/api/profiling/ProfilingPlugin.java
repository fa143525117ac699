package com.garletia.mule.runtime.module.plugin.api.profiling;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.module.plugin.api.deployment.DeploymentListenerProvider;
import com.garletia.mule.runtime.module.plugin.internal.profiling.ProfilingDeploymentListener;

import java.io.File;
import java.util.Set;

import org.mule.api.annotation.Experimental;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.profiling.ProfilingDataConsumer;
import org.mule.runtime.api.util.LazyValue;
import org.mule.runtime.module.deployment.api.DeploymentListener;

/**
 * A type of {@link MulePlugin} that adds a {@link DeploymentListener} that given a set of {@link ProfilingDataConsumer}s. One for
 * each {@link org.mule.runtime.api.profiling.type.ProfilingEventType} for which the {@link ProfilingPlugin} wants to profile an
 * event.
 */
@Experimental
public abstract class ProfilingPlugin implements MulePlugin, DeploymentListenerProvider {

  /**
   * The listener is built on the first getDeploymentListener call, so getProfilingDataConsumers is
   * invoked once, and only then. Later calls reuse the same listener and consumer set.
   */
  private final LazyValue<DeploymentListener> profilingDeploymentListener =
      new LazyValue<>(() -> new ProfilingDeploymentListener(getProfilingDataConsumers(), this.getClass().getSimpleName()));

  /**
   * @return a set of data consumers to be bound to the {@link org.mule.runtime.api.profiling.ProfilingService}.
   */
  public abstract Set<ProfilingDataConsumer<?>> getProfilingDataConsumers();

  @Override
  public void setWorkingDirectory(File dir) {}

  @Override
  public boolean isDisabledOnEnvironment() {
    return false;
  }

  @Override
  public DeploymentListener getDeploymentListener() {
    return profilingDeploymentListener.get();
  }

  @Override
  public void initialise() throws InitialisationException {}

  @Override
  public void dispose() {}

  @Override
  public void start() throws MuleException {}

  @Override
  public void stop() throws MuleException {}
}
