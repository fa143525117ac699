/*
 * Wraps a single named Hazelcast distributed executor so it can be handed out as an ordinary
 * IExecutorService. The constructor keeps the cluster manager's Hazelcast instance. When the
 * manager is not in client mode, it also sets the pool size on the executor's config entry. Every
 * method then looks up the executor by the fixed name on each call and passes its arguments and
 * result through unchanged. Because of this, all holders of this wrapper that share a cluster act
 * on one cluster-wide executor rather than on a private pool.
 */
package com.garletia.mule.runtime.module.cluster.internal;

import com.hazelcast.cluster.Member;
import com.hazelcast.cluster.MemberSelector;
import com.hazelcast.core.ExecutionCallback;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.MultiExecutionCallback;
import com.hazelcast.executor.LocalExecutorStats;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Holds no state of its own beyond the instance reference, so lifecycle calls such as shutdown or
 * destroy act on the shared named executor.
 */
public class HazelcastExecutorService implements IExecutorService {


  /**
   * The distributed-object name that every delegating call below resolves. Changing it points all
   * callers at a different executor and pool configuration.
   */
  private static final String EXECUTION_SERVICE_ID = "THROTTLING_ALGORITHM_EXECUTION";
  /**
   * Taken from the cluster manager once in the constructor and never reassigned.
   */
  private HazelcastInstance hazelcast;

  /**
   * The cluster manager must already hold a usable Hazelcast instance, because the constructor
   * dereferences it right away.
   */
  public HazelcastExecutorService(HazelcastClusterManager hazelcastClusterManager) {
    this.hazelcast = hazelcastClusterManager.getHazelcastInstance();
    // In client mode the pool-size change is skipped, so the executor keeps whatever configuration
    // is in effect.
    if (!hazelcastClusterManager.isClientModeEnabled()) {
      // Only the config entry for this executor name gets a pool size of 100. Other executor names
      // are left alone.
      hazelcast.getConfig().getExecutorConfig(EXECUTION_SERVICE_ID).setPoolSize(100);
    }
  }

  @Override
  public void shutdown() {
    // Stops the shared executor for every user of this name, not only for this wrapper.
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).shutdown();
  }

  @Override
  public List<Runnable> shutdownNow() {
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).shutdownNow();
  }

  @Override
  public boolean isShutdown() {
    // Each status query fetches the executor by name again, so it reports the state of the shared
    // object at call time.
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).isShutdown();
  }

  @Override
  public boolean isTerminated() {
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).isTerminated();
  }

  @Override
  public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).awaitTermination(timeout, unit);
  }

  @Override
  public <T> Future<T> submit(Callable<T> task) {
    // The returned Future comes straight from Hazelcast. The task runs on a member the executor
    // chooses, so it must be serializable for the cluster.
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submit(task);
  }

  @Override
  public <T> Future<T> submit(Runnable task, T result) {
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submit(task, result);
  }

  @Override
  public Future<?> submit(Runnable task) {
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submit(task);
  }

  /**
   * Bulk submissions pass the caller's collection through as is. Timeouts and interruption behave
   * as Hazelcast's executor defines them.
   */
  @Override
  public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).invokeAll(tasks);
  }

  @Override
  public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
      throws InterruptedException {
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).invokeAll(tasks, timeout, unit);
  }

  @Override
  public <T> T invokeAny(Collection<? extends Callable<T>> tasks) throws InterruptedException, ExecutionException {
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).invokeAny(tasks);
  }

  @Override
  public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout, TimeUnit unit)
      throws InterruptedException, ExecutionException, TimeoutException {
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).invokeAny(tasks, timeout, unit);
  }

  @Override
  public void execute(Runnable command) {
    // Fire-and-forget. No Future is returned, so failures of the command are not reported back
    // here.
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).execute(command);
  }

  @Override
  public String getPartitionKey() {
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).getPartitionKey();
  }

  @Override
  public String getName() {
    // Returns the distributed-object name, which is the value of EXECUTION_SERVICE_ID.
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).getName();
  }

  @Override
  public String getServiceName() {
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).getServiceName();
  }

  @Override
  public void destroy() {
    // Destroys the distributed executor cluster-wide. Because no proxy is cached, later calls here
    // look the executor up by name again.
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).destroy();
  }


  @Override
  public void execute(Runnable command, MemberSelector memberSelector) {
    // The member-routing variants forward the selector, key, member or member set to Hazelcast,
    // which picks the target members.
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).execute(command, memberSelector);
  }

  @Override
  public void executeOnKeyOwner(Runnable command, Object key) {
    // Runs the command on the member that owns the given key's partition.
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).executeOnKeyOwner(command, key);
  }

  @Override
  public void executeOnMember(Runnable command, Member member) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).executeOnMember(command, member);
  }

  @Override
  public void executeOnMembers(Runnable command, Collection<Member> members) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).executeOnMembers(command, members);
  }

  @Override
  public void executeOnMembers(Runnable command, MemberSelector memberSelector) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).executeOnMembers(command, memberSelector);
  }

  @Override
  public void executeOnAllMembers(Runnable command) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).executeOnAllMembers(command);
  }

  @Override
  public <T> Future<T> submit(Callable<T> task, MemberSelector memberSelector) {
    // Member-targeted Callable submissions return a single Future, or a map of one Future per
    // targeted member.
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submit(task, memberSelector);
  }

  @Override
  public <T> Future<T> submitToKeyOwner(Callable<T> task, Object key) {
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToKeyOwner(task, key);
  }

  @Override
  public <T> Future<T> submitToMember(Callable<T> task, Member member) {
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMember(task, member);
  }

  @Override
  public <T> Map<Member, Future<T>> submitToMembers(Callable<T> task, Collection<Member> members) {
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMembers(task, members);
  }

  @Override
  public <T> Map<Member, Future<T>> submitToMembers(Callable<T> task, MemberSelector memberSelector) {
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMembers(task, memberSelector);
  }

  /**
   * Returns one Future per cluster member, keyed by Member.
   */
  @Override
  public <T> Map<Member, Future<T>> submitToAllMembers(Callable<T> task) {
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToAllMembers(task);
  }

  @Override
  public <T> void submit(Runnable task, ExecutionCallback<T> callback) {
    // The callback variants return nothing. The outcome is delivered only through the given
    // ExecutionCallback.
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submit(task, callback);
  }

  @Override
  public <T> void submit(Runnable task, MemberSelector memberSelector, ExecutionCallback<T> callback) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submit(task, memberSelector, callback);
  }

  @Override
  public <T> void submitToKeyOwner(Runnable task, Object key, ExecutionCallback<T> callback) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToKeyOwner(task, key, callback);
  }

  @Override
  public <T> void submitToMember(Runnable task, Member member, ExecutionCallback<T> callback) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMember(task, member, callback);
  }

  /**
   * A MultiExecutionCallback receives the result of each targeted member and then the combined
   * results.
   */
  @Override
  public void submitToMembers(Runnable task, Collection<Member> members, MultiExecutionCallback callback) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMembers(task, members, callback);
  }

  @Override
  public void submitToMembers(Runnable task, MemberSelector memberSelector, MultiExecutionCallback callback) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMembers(task, memberSelector, callback);
  }

  @Override
  public void submitToAllMembers(Runnable task, MultiExecutionCallback callback) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToAllMembers(task, callback);
  }

  @Override
  public <T> void submit(Callable<T> task, ExecutionCallback<T> callback) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submit(task, callback);
  }

  @Override
  public <T> void submit(Callable<T> task, MemberSelector memberSelector, ExecutionCallback<T> callback) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submit(task, memberSelector, callback);
  }

  @Override
  public <T> void submitToKeyOwner(Callable<T> task, Object key, ExecutionCallback<T> callback) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToKeyOwner(task, key, callback);
  }

  /**
   * Delegates like the other callback overloads, routing the Callable to the single given member.
   */
  public <T> void submitToMember(Callable<T> task, Member member, ExecutionCallback<T> callback) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMember(task, member, callback);
  }

  @Override
  public <T> void submitToMembers(Callable<T> task, Collection<Member> members, MultiExecutionCallback callback) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMembers(task, members, callback);
  }

  @Override
  public <T> void submitToMembers(Callable<T> task, MemberSelector memberSelector, MultiExecutionCallback callback) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMembers(task, memberSelector, callback);
  }

  @Override
  public <T> void submitToAllMembers(Callable<T> task, MultiExecutionCallback callback) {
    hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToAllMembers(task, callback);
  }

  @Override
  public LocalExecutorStats getLocalExecutorStats() {
    // The statistics describe only this member's view of the shared executor.
    return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).getLocalExecutorStats();
  }
}
