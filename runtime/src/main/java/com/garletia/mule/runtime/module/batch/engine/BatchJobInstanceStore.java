package com.garletia.mule.runtime.module.batch.engine;

import com.garletia.mule.runtime.module.batch.BatchProcessingListenersOwner;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.api.record.Record;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.mule.runtime.api.exception.MuleException;

/**
 * Persistence for job instances and their failed records, shared with processing listeners through
 * BatchProcessingListenersOwner.
 */
public interface BatchJobInstanceStore extends BatchProcessingListenersOwner {

  /**
   * Persists the information about a job instance
   *
   * @param jobInstance to be persisted
   */
  void store(BatchJobInstanceAdapter jobInstance);

  /**
   * Rewrites the stored information of an already stored job instance with its current state.
   */
  void update(BatchJobInstanceAdapter jobInstance);

  /**
   * Removes the job instance and all information which belongs to it.
   *
   * @param jobInstance job instance which is going to be deleted.
   * @return true if the job was deleted, false if it was not found
   */
  boolean remove(BatchJobInstance jobInstance);

  /**
   * Provides {@link Iterator} of Records which failed running job.
   *
   * @param jobInstance job instance which failed records are required.
   * @return {@link Iterator} of records
   */
  Iterator<Record> getFailedRecords(BatchJobInstanceAdapter jobInstance);

  /**
   * Removes stored records associated to the given jobInstance
   *
   * @param jobInstance which failed records to be removed
   */
  void clearFailedRecords(BatchJobInstanceAdapter jobInstance);

  /**
   * Store several records send by a job
   *
   * @param jobInstance to preserve.
   * @param records to be stored.
   */
  void storeFailedRecords(BatchJobInstanceAdapter jobInstance, Collection<Record> records);

  /**
   * @param jobName name of the job
   * @param instanceId of the job to be retrieved
   * @return BatchJobInstance identified by instanceId
   */
  BatchJobInstanceAdapter getJobInstance(String jobName, String instanceId);

  /**
   * @param jobName name of the job
   * @return an iterator over the instances of the job
   */
  <T extends BatchJobInstance> Iterator<T> getJobInstances(String jobName);

  /**
   * @return the job instances which are currently executing
   */
  <T extends BatchJobInstance> List<T> getExecutingInstances() throws MuleException;

}
