package com.garletia.mule.runtime.module.batch.internal.engine.threading;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;

import java.util.concurrent.RejectedExecutionException;

import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;

/**
 * Schedules the engine's work: blocks of records on their job's pool, and management work.
 */
public interface BatchWorkManager extends Startable, Stoppable {

  /** The instance may have work scheduled from now on. */
  void executable(BatchJobInstance jobInstance);

  /** Runs engine housekeeping (finishing instances, on-complete) off the caller's thread. */
  void scheduleManagementWork(Runnable work);

  /** Runs the work of a block on the pool of the block's job. */
  void scheduleRecordWork(BatchTransactionContext ctx, Runnable work) throws RejectedExecutionException;

  /** Stops taking work for the instance and waits for the work it has running. */
  void awaitStop(BatchJobInstanceAdapter jobInstance);
}
