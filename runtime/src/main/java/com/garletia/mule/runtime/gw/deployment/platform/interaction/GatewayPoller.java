package com.garletia.mule.runtime.gw.deployment.platform.interaction;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.backoff.scheduler.BackoffScheduler;
import com.garletia.mule.runtime.gw.backoff.scheduler.configuration.SchedulingConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.BackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.PlatformBackoffBarrier;

import java.util.concurrent.Executors;

/**
 * A periodic poll of the API platform on its own named thread: {@link #schedule()} builds the poller's runnable
 * with the platform backoff barrier and the scheduling backoff configuration, and runs it at the poller's
 * scheduling configuration; {@link #shutdown()} disposes of the scheduler.
 */
public abstract class GatewayPoller {

  private final String name;
  protected final GatewayConfiguration configuration;
  private final BackoffSchedulerFactory schedulerFactory;
  private final BackoffConfigurationSupplier backoffConfigurationSupplier;
  private BackoffScheduler scheduler;

  protected GatewayPoller(String name, GatewayConfiguration configuration, BackoffSchedulerFactory schedulerFactory,
                          BackoffConfigurationSupplier backoffConfigurationSupplier) {
    this.name = name;
    this.configuration = configuration;
    this.schedulerFactory = schedulerFactory;
    this.backoffConfigurationSupplier = backoffConfigurationSupplier;
  }

  /**
   * Synchronized with shutdown(), so the scheduler is never created and disposed at the same time.
   * The scheduler is built on the first call and reused after that. Each call schedules one more
   * runnable and returns it.
   */
  public synchronized BackoffRunnable schedule() {
    if (scheduler == null) {
      // A daemon thread, so a poller that is never shut down does not keep the JVM alive. The
      // thread carries the poller's name.
      scheduler = schedulerFactory.create(Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
      }));
    }
    // Each call gets a new barrier. The backoff configuration is read from the supplier here, not
    // when the poller is built.
    BackoffRunnable runnable = runnable(new PlatformBackoffBarrier(), backoffConfigurationSupplier.forScheduling(configuration));
    scheduler.scheduleWithFixedDelay(runnable, configuration());
    return runnable;
  }

  public synchronized void shutdown() {
    if (scheduler != null) {
      scheduler.dispose();
      // Cleared so that a later schedule() builds a new scheduler. A second shutdown() does
      // nothing.
      scheduler = null;
    }
  }

  protected abstract BackoffRunnable runnable(BackoffBarrier backoffBarrier, BackoffConfiguration backoffConfiguration);

  public abstract SchedulingConfiguration configuration();
}
