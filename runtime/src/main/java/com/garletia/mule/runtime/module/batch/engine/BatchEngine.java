package com.garletia.mule.runtime.module.batch.engine;

import com.garletia.mule.runtime.module.batch.BatchProcessingListenersOwner;
import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.queue.BatchQueueManager;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContext;
import com.garletia.mule.runtime.module.batch.engine.transaction.BatchTransactionContextFactory;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.Lock;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.core.api.event.CoreEvent;

/**
 * Programmatic entry point to perform none blocking batch jobs executions.
 */
@NoImplement
public interface BatchEngine extends BatchProcessingListenersOwner {

  /**
   * Register a {@link BatchJob} instance.
   * <p>
   * Registering a batch job will initialise all of it's dependent resources.
   *
   * @param batchJob job instance to be registered
   */
  void registerBatchJob(BatchJobAdapter batchJob);

  /**
   * Creates a new instance for a batch job.
   * <p>
   * This method does not starts any job execution.
   *
   * @param batchJob job to create a new instance for
   * @param event initial batch job execution event
   * @return instantiated {@link BatchJobInstance}
   * @throws {@link MuleException} upon any initialization failure
   */
  BatchJobInstanceAdapter createNewJobInstance(BatchJobAdapter batchJob, CoreEvent event) throws MuleException;

  /**
   * Creates a transaction context for the given job instance and initializes it's queues
   *
   * @return an instance of a {@link BatchTransactionContext}
   */
  BatchTransactionContext createTransactionContext(BatchJobInstanceAdapter jobInstance);

  /**
   * Launch given job instance.
   *
   * @param adapter job to be launched
   * @throws {@link MuleException} upon lifecycle behavior failures
   */
  void startExecution(BatchJobInstanceAdapter adapter) throws MuleException;

  /**
   * Stops a job instance execution.
   *
   * @param jobInstance to stop
   * @param forceStop if {@code true}, the job instance will be immediately forcefully stopped, else it will be tagged to be
   *        stopped in one of it's periodic checks.
   * @throws {@link MuleException} if job instance can't be stopped
   */
  void stopExecution(BatchJobInstanceAdapter jobInstance, boolean forceStop) throws MuleException;

  /**
   * Stops a job instance execution without forcing it
   *
   * @param jobInstance to stop
   * @throws {@link MuleException} if job instance can't be stopped
   */
  default void stopResumableExecution(BatchJobInstanceAdapter jobInstance) throws MuleException {
    // Delegating with false means the instance is only tagged for stopping and halts at its next
    // periodic check, so it stays resumable through resumeExecution.
    stopExecution(jobInstance, false);
  }

  /**
   * Resumes a job instance which processing was interrupted
   *
   * @param jobInstance to resume
   * @throws {@link MuleException} if job instance can't be resumed
   */
  void resumeExecution(BatchJobInstanceAdapter jobInstance) throws MuleException;

  /**
   * Cancels all pending work of a job instance
   *
   * @param jobInstance to be canceled
   * @throws {@link MuleException} if job instance can't be canceled
   */
  void cancel(BatchJobInstanceAdapter jobInstance) throws MuleException;


  /**
   * Cancels all running instances
   *
   * @throws {@link MuleException} if an instances can't be canceled
   */
  void cancelAllRunningInstance() throws MuleException;

  /**
   * Create a new batch event builder to be used for processing a new {@link Record}
   *
   * @param record record to process
   * @param jobInstance job instance to be used for processing
   * @return a {@link CoreEvent.Builder}
   */
  CoreEvent.Builder createEventBuilder(Record record, BatchJobInstanceAdapter jobInstance);

  /**
   * Create a new batch event builder to be used for processing a new {@link Record}
   *
   * @param record record to process
   * @param jobInstance job instance to be used for processing
   * @param completionFuture to be completed when record processing finish
   * @return a {@link CoreEvent.Builder}
   */
  CoreEvent.Builder createEventBuilder(Record record, BatchJobInstanceAdapter jobInstance, CompletableFuture<Void> completionFuture);
  /**
   * Loads a batch job instance using information provided by a {@link CoreEvent}
   *
   * @param jobInstance placeholder object for reloading a batch job instance
   * @param referenceMuleMessage event used for later breaking of records
   * @return loaded instance
   * @throws MuleException
   */
  BatchJobInstanceAdapter load(BatchJobInstanceAdapter jobInstance, CoreEvent referenceMuleMessage) throws MuleException;

  /**
   * @return {@link BatchJobInstanceStore} used to back up records and failures.
   */
  BatchJobInstanceStore getJobInstanceStore();

  /**
   * @return {@link BatchQueueManager} used to create queues for batch processing.
   */
  BatchQueueManager getBatchQueueManager();

  /**
   * Updates a job instance information.
   *
   * @param transactionContext
   * @param checkpointRecords records to be persisted in the job instance store
   * @throws MuleException if any failure occurs while trying to update job instance information
   * @return {@link BatchJobInstance} updated with statistics
   */
  BatchJobInstanceAdapter updateStatisticsAndRoute(BatchTransactionContext transactionContext, List<Record> checkpointRecords)
      throws MuleException;

  /**
   * Returns the number of records waiting in the stepping queue of the given transaction context;
   * kept only for existing callers.
   */
  @Deprecated
  long getSteppingQueueSize(BatchTransactionContext transactionContext);

  /**
   * Release any held resource by a job instance
   *
   * @param instance to release it's resources
   * @param waitForRecords indicates if all pending records must be processed before stopping the release
   */
  void releaseResources(BatchJobInstanceAdapter instance, boolean waitForRecords);

  /**
   * @return job being described by {@code jobInstance}
   */
  BatchJobAdapter getJobFor(BatchJobInstance jobInstance);

  /**
   * @return list of {@link BatchJob} registered in the engine
   */
  Collection<BatchJob> getBatchJobs();

  /**
   * retrieves an batch jobs by its name
   *
   * @param jobName
   * @return an {@link Optional} with an initialized {@link BatchJob} if a job was registered with the given name.
   */
  Optional<BatchJob> getJob(String jobName);

  /**
   * Get's the configured block size for the job
   *
   * @param jobInstance
   * @return the job's block size
   */
  int getBlockSize(BatchJobInstance jobInstance);

  /**
   * @param jobInstance
   * @return the {@link Lock} used to synchronize access to a job instance caches.
   */
  Lock getLock(BatchJobInstanceAdapter jobInstance);

  /**
   * Moves the job instance to its final state, with hasErrors telling whether the run had
   * failures, and returns the updated instance.
   */
  BatchJobInstanceAdapter finishExecution(BatchJobInstanceAdapter jobInstance, boolean hasErrors) throws MuleException;

  /**
   * Reads the next block of records for processing
   *
   * @param transactionContext
   * @return a block read from the transaction context current queue
   */
  List<Record> getBlockFrom(BatchTransactionContext transactionContext);

  /**
   * Returns the factory that builds the transaction contexts used for reading and committing
   * record blocks.
   */
  BatchTransactionContextFactory getBatchTransactionContextFactory();

}
