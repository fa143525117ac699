package com.garletia.mule.runtime.gw.metrics.sender;

import static com.garletia.mule.runtime.gw.backoff.scheduler.configuration.SchedulingConfiguration.configuration;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.time.period.Period;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.BackoffScheduler;
import com.garletia.mule.runtime.gw.backoff.session.PlatformBackoffBarrier;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.metrics.event.Event;
import com.garletia.mule.runtime.gw.metrics.serialization.EventMapper;
import com.garletia.mule.runtime.gw.queue.SizeLimitedQueue;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Starts sending the queued metrics once the platform client is connected (first right away): a
 * {@link MetricsSenderRunnable} on the metrics thread, rescheduled by the backoff scheduler, so
 * platform outages space the posts out.
 */
public class MetricsScheduler implements StatusListener {

  /** How often the queued events are posted while the platform answers well. */
  static final Period SEND_FREQUENCY = Period.seconds(60);

  private final String runtimeId;
  private final SizeLimitedQueue<Event> queue;
  private final ApiPlatformClient apiPlatformClient;
  private final BackoffScheduler scheduler;
  /**
   * Guarded by the synchronized initialise, so repeated connection notifications start only one
   * sender.
   */
  private boolean started;

  public MetricsScheduler(String runtimeId, SizeLimitedQueue<Event> queue, ApiPlatformClient apiPlatformClient,
                          ScheduledExecutorService executorService) {
    this.runtimeId = runtimeId;
    this.queue = queue;
    this.apiPlatformClient = apiPlatformClient;
    this.scheduler = new BackoffScheduler(executorService);
  }

  @Override
  public synchronized void initialise() {
    if (!started) {
      // Backoff settings are read from a fresh GatewayConfiguration once, when the sender starts.
      BackoffConfiguration backoff = new BackoffConfiguration.Builder(new GatewayConfiguration()).build();
      scheduler.scheduleWithFixedDelay(new MetricsSenderRunnable(new EventMapper(runtimeId), queue, apiPlatformClient, backoff,
                                                                 new PlatformBackoffBarrier()),
                                       configuration(Period.millis(0), SEND_FREQUENCY));
      // Set only after scheduling returns, so if scheduling throws, a later call tries again.
      started = true;
    }
  }

  @Override
  public void dispose() {
    // started is not reset, so after disposal initialise does nothing.
    scheduler.dispose();
  }
}
