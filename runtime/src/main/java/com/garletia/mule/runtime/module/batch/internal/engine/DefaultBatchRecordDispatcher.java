package com.garletia.mule.runtime.module.batch.internal.engine;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchRecordDispatcher;
import com.garletia.mule.runtime.module.batch.internal.engine.threading.BatchWorkManager;

import org.mule.runtime.api.notification.NotificationListenerRegistry;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps a dispatch thread taking blocks of records from the executing instances and handing them to the work manager.
 */
public class DefaultBatchRecordDispatcher implements BatchRecordDispatcher {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultBatchRecordDispatcher.class);
  /**
   * Wake-up period and first delay, so records committed after a missed signal wait about half a
   * second at most.
   */
  private static final long WAKE_UP_MILLIS = 500;

  private final BatchRecordDispatcherDelegate delegate;
  private final SchedulerService schedulerService;
  private final SchedulerConfig schedulerConfig;
  private Scheduler scheduler;
  private volatile boolean running;

  public DefaultBatchRecordDispatcher(BatchEngine batchEngine, BatchWorkManager workManager, SchedulerService schedulerService,
                                      SchedulerConfig schedulerConfig, NotificationListenerRegistry notificationListenerRegistry) {
    this.delegate = new BatchRecordDispatcherDelegate(batchEngine, workManager);
    this.schedulerService = schedulerService;
    this.schedulerConfig = schedulerConfig;
  }

  /**
   * Runs dispatch passes, one after another, on a thread of its own until stopped. A pass with nothing to dispatch
   * waits for a dispatch to a stepping queue or a change of an instance; records whose queue transaction commits after
   * that signal would wait for the next one, so the dispatcher is also woken every half second.
   */
  @Override
  public synchronized void start() {
    running = true;
    // Two tasks at most: the dispatch loop below and the periodic wake-up, so neither waits for
    // the other.
    scheduler = schedulerService.ioScheduler(schedulerConfig.withName("batch-record-dispatcher").withMaxConcurrentTasks(2));
    // A state change with a null instance is used only to wake a dispatcher waiting for work.
    scheduler.scheduleWithFixedDelay(() -> delegate.getListener().onJobInstanceStateChange(null), WAKE_UP_MILLIS,
                                     WAKE_UP_MILLIS, MILLISECONDS);
    scheduler.submit(() -> {
      // Checked before each pass, so after stop the loop ends once the current pass returns.
      while (running && !Thread.currentThread().isInterrupted()) {
        try {
          delegate.run();
        } catch (RuntimeException e) {
          // Logged and swallowed so one failed pass does not end the loop; an Error still ends it.
          LOGGER.error("Exception found dispatching batch records", e);
        }
      }
    });
  }

  @Override
  public synchronized void stop() {
    // Cleared before stopping the delegate so the loop does not start another pass.
    running = false;
    delegate.stop();
    if (scheduler != null) {
      scheduler.stop();
      // Nulled so a repeated stop, or a stop before start, does nothing.
      scheduler = null;
    }
  }

  @Override
  public BatchProcessingListener getListener() {
    return delegate.getListener();
  }
}
