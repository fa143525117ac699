package com.garletia.mule.runtime.module.batch.internal;

import static java.lang.String.format;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.BatchManager;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;
import com.garletia.mule.runtime.module.batch.engine.BatchEngine;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.privileged.ImmutableBatchJobInstance;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;

/**
 * The batch manager service: looks up jobs and instances and stops, resumes, cancels or deletes instances through the engine.
 */
public class DefaultBatchManager implements BatchManager {

  @Inject
  private BatchEngine batchEngine;

  @Override
  public Collection<BatchJob> getBatchJobs() {
    return batchEngine.getBatchJobs();
  }

  @Override
  public BatchJobInstance getJobInstance(String jobName, String instanceId) {
    BatchJobInstanceAdapter jobInstance = batchEngine.getJobInstanceStore().getJobInstance(jobName, instanceId);
    // Callers get an ImmutableBatchJobInstance wrapper, not the engine's adapter; an unknown id
    // gives null here rather than the exception getAdapter throws.
    return jobInstance != null ? new ImmutableBatchJobInstance(jobInstance) : null;
  }

  @Override
  public Iterator<BatchJobInstance> getJobInstances(String jobName) {
    // The store's iterator is drained at once into a list of wrappers, so the set of instances
    // returned is fixed at call time.
    List<BatchJobInstance> instances = new ArrayList<>();
    Iterator<BatchJobInstance> it = batchEngine.getJobInstanceStore().getJobInstances(jobName);
    it.forEachRemaining(instance -> instances.add(new ImmutableBatchJobInstance(instance)));
    return instances.iterator();
  }

  @Override
  public Iterator<BatchJobInstance> getExecutingInstances() throws MuleException {
    List<BatchJobInstance> instances = new ArrayList<>();
    for (BatchJobInstance instance : batchEngine.getJobInstanceStore().getExecutingInstances()) {
      instances.add(new ImmutableBatchJobInstance(instance));
    }
    return instances.iterator();
  }

  @Override
  public void stop(String jobName, String instanceId) throws MuleException {
    // An unknown job or instance id fails in getAdapter with a DefaultMuleException before the
    // engine is called; resume and cancel behave the same.
    batchEngine.stopResumableExecution(getAdapter(jobName, instanceId));
  }

  @Override
  public void resume(String jobName, String instanceId) throws MuleException {
    batchEngine.resumeExecution(getAdapter(jobName, instanceId));
  }

  @Override
  public void cancel(String jobName, String instanceId) throws MuleException {
    batchEngine.cancel(getAdapter(jobName, instanceId));
  }

  @Override
  public void cancelAllRunningInstances() throws MuleException {
    // Goes to the engine directly, with no lookup, so no job or instance id is checked.
    batchEngine.cancelAllRunningInstance();
  }

  @Override
  public void delete(String jobName, String instanceId) throws MuleException {
    BatchJobInstanceAdapter jobInstance = getAdapter(jobName, instanceId);
    // An instance whose status is still executable is refused; the error message names that
    // status.
    if (jobInstance.getStatus().isExecutable()) {
      throw new DefaultMuleException(createStaticMessage(format("Instance '%s' of job '%s' is %s and cannot be deleted",
                                                                instanceId, jobName, jobInstance.getStatus())));
    }
    batchEngine.getJobInstanceStore().remove(jobInstance);
  }

  /**
   * Shared lookup for the commands: returns the engine's adapter, never null, or throws naming the
   * job and instance.
   */
  private BatchJobInstanceAdapter getAdapter(String jobName, String instanceId) throws MuleException {
    BatchJobInstanceAdapter jobInstance = batchEngine.getJobInstanceStore().getJobInstance(jobName, instanceId);
    if (jobInstance == null) {
      throw new DefaultMuleException(createStaticMessage(format("Job '%s' has no instance with id '%s'", jobName, instanceId)));
    }
    return jobInstance;
  }
}
