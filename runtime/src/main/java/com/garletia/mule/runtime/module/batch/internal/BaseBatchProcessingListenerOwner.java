package com.garletia.mule.runtime.module.batch.internal;

import static org.mule.runtime.api.util.Preconditions.checkArgument;

import com.garletia.mule.runtime.module.batch.BatchProcessingListener;
import com.garletia.mule.runtime.module.batch.BatchProcessingListenersOwner;
import com.garletia.mule.runtime.module.batch.api.BatchJob;
import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.mule.runtime.api.util.MultiMap;

/**
 * Implementation for {@link BatchProcessingListenersOwner}
 */
public class BaseBatchProcessingListenerOwner implements BatchProcessingListenersOwner {

  /**
   * Listeners registered without a job; they are notified for every job instance, ahead of the
   * per-job listeners.
   */
  private final List<BatchProcessingListener> globalListeners = new LinkedList<>();
  /**
   * Per-job listeners keyed by job name, so instances of the same job share them.
   */
  private final MultiMap<String, BatchProcessingListener> listeners = new MultiMap<>();

  @Override
  public void addBatchProcessingListener(BatchProcessingListener listener) {
    globalListeners.add(listener);
  }

  @Override
  public void addBatchProcessingListener(BatchJob job, BatchProcessingListener listener) {
    checkArgument(job != null, "Cannot register a listener on an unspecified job");
    checkArgument(listener != null, "Cannot register a null listener");

    // Keyed by name, so a listener added for one job also fires for any other job with the same
    // name.
    listeners.put(job.getName(), listener);
  }

  @Override
  public boolean removeBatchProcessingListener(BatchJob job, BatchProcessingListener listener) {
    // Unlike registration, no null checks here; a null job fails on the name lookup.
    return listeners.remove(job.getName(), listener);
  }

  @Override
  public boolean removeBatchProcessingListener(BatchProcessingListener listener) {
    return globalListeners.remove(listener);
  }

  /**
   * On each event, the implementor of this interface will call this to get an up-to-date list of all listeners currently
   * registered to be notified of the batch event
   *
   * @param jobInstance a not {@code null} {@link BatchJobInstance}
   * @return a not {@code null} {@link List} with all active {@link BatchProcessingListener} instances
   */
  protected List<BatchProcessingListener> getListeners(BatchJobInstance jobInstance) {
    List<BatchProcessingListener> instanceListeners = listeners.getAll(jobInstance.getOwnerJobName());

    // Global listeners always come first in the returned list, then the job's own, each in
    // registration order. The list is a fresh copy, so callers can iterate while listeners are
    // added or removed.
    List<BatchProcessingListener> all = new ArrayList<>(globalListeners.size() + instanceListeners.size());
    all.addAll(globalListeners);
    all.addAll(instanceListeners);

    return all;
  }
}
