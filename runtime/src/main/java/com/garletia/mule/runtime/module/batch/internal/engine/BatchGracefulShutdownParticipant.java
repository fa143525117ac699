package com.garletia.mule.runtime.module.batch.internal.engine;

import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJob;

import org.mule.runtime.core.api.lifecycle.GracefulShutdownParticipant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opt-in, best-effort graceful shutdown participant for the batch module.
 *
 * <p>Nothing is drained unless the {@code mule.batch.gracefulShutdown.drainInflight} system property is set to
 * {@code true}.
 *
 * <p>When enabled, each batch job is awaited once, all of them sharing a single deadline derived from the given
 * timeout. If the deadline expires, or draining a job fails, a warning is logged and shutdown proceeds.
 */
public class BatchGracefulShutdownParticipant implements GracefulShutdownParticipant {

  private static final Logger LOGGER = LoggerFactory.getLogger(BatchGracefulShutdownParticipant.class);

  private final DefaultBatchEngine batchEngine;

  public BatchGracefulShutdownParticipant(DefaultBatchEngine batchEngine) {
    this.batchEngine = batchEngine;
  }

  @Override
  public void awaitDrain(long timeoutMillis) {
    // Boolean.getBoolean is true only when the system property equals "true", ignoring case; an
    // absent or other value leaves draining off.
    if (!Boolean.getBoolean("mule.batch.gracefulShutdown.drainInflight")) {
      // Opt-in not enabled: leave in-flight batch processing untouched.
      return;
    }
    // A zero or negative timeout skips draining altogether and no warning is logged.
    if (timeoutMillis <= 0) {
      return;
    }
    // One deadline is shared by all jobs, so a slow early job shortens the wait left for later
    // ones. For example, with 10000 ms and a first job taking 7000 ms, the next job gets about
    // 3000 ms.
    long deadline = System.currentTimeMillis() + timeoutMillis;
    for (BatchJob batchJob : batchEngine.getBatchJobs()) {
      // Only DefaultBatchJob exposes awaitJobInstancesDrained; other job types are skipped without
      // waiting.
      if (!(batchJob instanceof DefaultBatchJob)) {
        continue;
      }
      long remaining = deadline - System.currentTimeMillis();
      if (remaining <= 0) {
        LOGGER.warn("Batch graceful shutdown drain timed out before draining job '{}'. Shutdown will proceed.",
                    batchJob.getName());
        // Once time runs out, the remaining jobs are not awaited or logged one by one.
        break;
      }
      try {
        boolean drained = ((DefaultBatchJob) batchJob).awaitJobInstancesDrained(remaining);
        if (!drained) {
          LOGGER.warn("Batch job '{}' did not drain all in-flight records within the remaining shutdown timeout ({} ms).",
                      batchJob.getName(), remaining);
        }
      } catch (Exception e) {
        // Best-effort: never throw into the shutdown sequence.
        LOGGER.warn("Exception while draining batch job '{}' during graceful shutdown. Shutdown will proceed.",
                    batchJob.getName(), e);
      }
    }
  }
}
