package com.garletia.mule.runtime.module.batch.api;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;

import java.util.Collection;
import java.util.Iterator;

import org.mule.runtime.api.exception.MuleException;

/**
 * What an app (or an operator) can do with the batch jobs and their instances.
 */
public interface BatchManager {

  Collection<BatchJob> getBatchJobs();

  /** The instance, as an immutable copy, or null when there is none. */
  BatchJobInstance getJobInstance(String jobName, String instanceId) throws MuleException;

  /**
   * Instances are returned as iterators, not collections.
   */
  Iterator<BatchJobInstance> getJobInstances(String jobName) throws MuleException;

  Iterator<BatchJobInstance> getExecutingInstances() throws MuleException;

  /** Stops an executing instance so that it can be resumed later. */
  void stop(String jobName, String instanceId) throws MuleException;

  /**
   * The counterpart of stop.
   */
  void resume(String jobName, String instanceId) throws MuleException;

  void cancel(String jobName, String instanceId) throws MuleException;

  void cancelAllRunningInstances() throws MuleException;

  /** Removes an instance that is no longer executable from the history. */
  void delete(String jobName, String instanceId) throws MuleException;
}
