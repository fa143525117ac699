/*
 * Periodically removes expired job instances from the instance store. beginMonitoring gets an IO
 * scheduler from the Mule context and runs this object with a fixed delay of frequency. Each run
 * walks every job known to the engine and asks that job's history expiration policy about each
 * stored instance, removing those that should expire. The cycle and each job check whether the
 * Mule context is stopping or stopped and return early if so. Exceptions are caught at the cycle,
 * job and instance levels, so one failure does not end the scheduling.
 */
package com.garletia.mule.runtime.module.batch.internal.engine.history;

import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceStore;
import com.garletia.mule.runtime.module.batch.engine.history.HistoryExpirationPolicy;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.core.api.Closeable;
import org.mule.runtime.core.api.MuleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of {@link HistoryExpirationMonitor}.
 *
 */
public class DefaultHistoryExpirationMonitor implements HistoryExpirationMonitor, Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger(DefaultHistoryExpirationMonitor.class);

  private final BatchEngine batchEngine;
  private final BatchJobInstanceStore store;
  private final long frequency;
  private final TimeUnit timeUnit;
  private final MuleContext muleContext;
  /**
   * Assigned only by beginMonitoring, so stopMonitoring needs beginMonitoring to have run first.
   */
  private Scheduler scheduler;

  /**
   * Instantiates a new Default history expiration monitor.
   *
   * @param batchEngine the job manager
   * @param store the instance store
   * @param frequency the frequency at which the check will be done
   * @param timeUnit the time unit of the frequency
   * @param muleContext the muleContext
   */
  public DefaultHistoryExpirationMonitor(BatchEngine batchEngine, BatchJobInstanceStore store, long frequency, TimeUnit timeUnit,
                                         MuleContext muleContext) {
    this.batchEngine = batchEngine;
    this.store = store;
    this.frequency = frequency;
    this.timeUnit = timeUnit;
    this.muleContext = muleContext;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void beginMonitoring() {
    scheduler = muleContext.getSchedulerService().ioScheduler(muleContext.getSchedulerBaseConfig().withName("batch.history.expiration.monitor"));
    // The first run comes one frequency interval after start, and each later run starts one
    // interval after the previous run ends, so runs never overlap.
    scheduler.scheduleWithFixedDelay(this, frequency, frequency, timeUnit);
    LOGGER.debug(this.toString() + " started.");
  }

  @Override
  public void run() {
    if (isStoppedOrStopping()) {
      return;
    }

    LOGGER.debug("Starting batch history expiration cycle");
    // The catch keeps exceptions inside the task. With scheduleWithFixedDelay, an exception
    // escaping run would cancel later executions.
    try {
      for (BatchJob job : batchEngine.getBatchJobs()) {
        // Each job is cast to BatchJobAdapter. A failed cast is caught below and ends the cycle
        // for the remaining jobs.
        expireJobHistory((BatchJobAdapter) job);
      }
    } catch (Exception e) {
      LOGGER.error("Exception found processing batch history expiration", e);
    }
  }

  private void expireJobHistory(BatchJobAdapter job) {
    // Checked again for each job, so a shutdown during a cycle stops it before the next job.
    if (isStoppedOrStopping()) {
      return;
    }

    LOGGER.debug("Processing batch history expiration cycle for job '{}'", job.getName());
    Iterator<BatchJobInstance> jobInstances = null;
    HistoryExpirationPolicy policy = job.getHistoryExpirationPolicy();
    try {
      jobInstances = store.getJobInstances(job.getName());
      while (jobInstances.hasNext()) {
        expireJobInstanceHistory(jobInstances.next(), policy);
      }
    } catch (Exception e) {
      LOGGER.error("Exception found expiring history for job '" + job.getName() + "'", e);
    } finally {
      // The iterator is closed in finally, even after an expiration failure, if it implements
      // Closeable. A failure to close is logged separately.
      try {
        if (jobInstances instanceof Closeable) {
          ((Closeable) jobInstances).close();
        }
      } catch (Exception e) {
        LOGGER.error("Exception found closing the instances iterator for job '" + job.getName() + "'", e);
      }
    }
  }

  private void expireJobInstanceHistory(BatchJobInstance jobInstance, HistoryExpirationPolicy policy) {
    try {
      if (policy.shouldExpire(jobInstance)) {
        LOGGER.debug("Expiring history for instance {} of job '{}'", jobInstance.getId(), jobInstance.getOwnerJobName());
        store.remove(jobInstance);
      }
    } catch (Exception e) {
      // A failure on one instance is logged only at debug level, and the loop continues with the
      // next instance.
      LOGGER.debug("Exception found expiring history for instance {} of job '{}'", jobInstance.getId(),
                   jobInstance.getOwnerJobName());
    }
  }

  @Override
  public void stopMonitoring() {
    scheduler.stop();
  }

  private boolean isStoppedOrStopping() {
    return muleContext.isStopping() || muleContext.isStopped();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "DefaultHistoryExpirationMonitor(" + muleContext.getConfiguration().getId() + "_batch.history.expiration.monitor)";
  }

}
