// Stand-in for the host scheduler source.
package org.mule.runtime.core.internal.source;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.source.SchedulerMessageSource;
import org.mule.runtime.core.internal.component.DefaultComponentLocation;
import org.mule.runtime.core.internal.construct.DefaultFlow;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scheduler source of a flow: while started, runs the flow every {@code frequency} milliseconds (never when 0);
 * {@link #trigger()} runs it once. Each run happens on the source's own thread.
 */
public class DefaultSchedulerMessageSource implements SchedulerMessageSource {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultSchedulerMessageSource.class);

  private final DefaultFlow flow;
  private final long frequency;
  private final ComponentLocation location;
  private final ScheduledExecutorService executor;
  private ScheduledFuture<?> scheduled;

  public DefaultSchedulerMessageSource(DefaultFlow flow, long frequency) {
    this.flow = flow;
    this.frequency = frequency;
    this.location = new DefaultComponentLocation(flow.getName(), "source",
                                                 new TypedComponentIdentifier(ComponentIdentifier
                                                     .buildFromStringRepresentation("mule:scheduler"),
                                                                              TypedComponentIdentifier.ComponentType.SOURCE));
    this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread thread = new Thread(r, "scheduler-" + flow.getName());
      thread.setDaemon(true);
      return thread;
    });
  }

  @Override
  public ComponentLocation getLocation() {
    return location;
  }

  @Override
  public void trigger() {
    executor.execute(this::run);
  }

  private void run() {
    try {
      flow.process(Message.of(null));
    } catch (RuntimeException | Error e) {
      LOGGER.error("Error running flow '{}'", flow.getName(), e);
    }
  }

  @Override
  public synchronized void start() {
    if (scheduled == null && frequency > 0) {
      scheduled = executor.scheduleWithFixedDelay(this::run, frequency, frequency, TimeUnit.MILLISECONDS);
    }
  }

  @Override
  public synchronized void stop() {
    if (scheduled != null) {
      scheduled.cancel(false);
      scheduled = null;
    }
  }

  @Override
  public synchronized boolean isStarted() {
    return scheduled != null;
  }

  public void dispose() {
    stop();
    executor.shutdownNow();
  }

  public ExecutorService getExecutor() {
    return executor;
  }
}
