/*
 * Implements Hazelcast's IExecutorService by forwarding every call to one named executor of the
 * Hazelcast instance taken from the manager. No method keeps an executor reference. Each one looks
 * the executor up by the fixed name on every call, so all instances of this class, and any other
 * code using that name, share the same executor. The constructor does the only local work. It
 * fetches the instance once and, outside client mode, sets the pool size in the configuration for
 * that executor name.
 */
package com.garletia.mule.throttling.v2.executor;

import com.hazelcast.config.ExecutorConfig;
import com.hazelcast.core.ExecutionCallback;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.core.Member;
import com.hazelcast.core.MemberSelector;
import com.hazelcast.core.MultiExecutionCallback;
import com.hazelcast.monitor.LocalExecutorStats;
import com.garletia.mule.cluster.hazelcast.HazelcastManager;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * This class delegates to the hazelcast executor service used
 * for the distributed throttling algorithms
 *
 */
public class HazelcastExecutorService implements IExecutorService 
{
	/**
	 * The same name is used for the configuration in the constructor and for every lookup below.
	 * Changing it in one place but not the other would leave the pool size applied to a different
	 * executor.
	 */
	private static final String EXECUTION_SERVICE_ID = "THROTTLING_ALGORITHM_EXECUTION";
	/**
	 * Set once in the constructor and read by every forwarding method.
	 */
	private HazelcastInstance hazelcast;
	
	public HazelcastExecutorService(HazelcastManager hazelcastManager) 
	{
		hazelcast = hazelcastManager.getHazelcastInstance();
		// In client mode the configuration is left untouched, so the pool size of 100 is applied
		// only when running as a cluster member.
		if(!hazelcastManager.isClientModeEnabled())
		{
			// getExecutorConfig returns the configuration entry for this name, and the pool size
			// is set on that entry.
			ExecutorConfig executorConfig = hazelcast.getConfig().getExecutorConfig(EXECUTION_SERVICE_ID);
			executorConfig.setPoolSize(100);
		}
	}

	@Override
	public void shutdown()
	{
		// Shutdown acts on the named executor itself, not on this wrapper. Any other code holding
		// the same name sees the executor as shut down too.
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).shutdown();
		
	}

	@Override
	public List<Runnable> shutdownNow()
	{
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).shutdownNow();
	}

	@Override
	public boolean isShutdown() 
	{
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).isShutdown();
	}

	@Override
	public boolean isTerminated()
	{
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).isTerminated();
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit)
			throws InterruptedException 
	{
		// Returns whatever the named executor reports after waiting up to the given timeout.
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).awaitTermination(timeout, unit);
	}

	@Override
	public <T> Future<T> submit(Callable<T> task) {
		// Hazelcast may run the task on another cluster member, so the task has to be serializable
		// by Hazelcast. The returned Future is Hazelcast's own.
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submit(task);
	}

	@Override
	public <T> Future<T> submit(Runnable task, T result) 
	{
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submit(task, result);
	}

	@Override
	public Future<?> submit(Runnable task) 
	{
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submit(task);
	}

	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks)
			throws InterruptedException 
	{
		// All tasks go to the same named executor, and the list of futures comes back unchanged
		// from Hazelcast.
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).invokeAll(tasks);
	}

	@Override
	public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks,
			long timeout, TimeUnit unit) throws InterruptedException {
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).invokeAll(tasks, timeout, unit);
	}

	@Override
	public <T> T invokeAny(Collection<? extends Callable<T>> tasks)
			throws InterruptedException, ExecutionException 
	{
		// Returns the result of the first task that finishes, as chosen by the named executor.
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).invokeAny(tasks);
	}

	@Override
	public <T> T invokeAny(Collection<? extends Callable<T>> tasks, long timeout,
			TimeUnit unit) throws InterruptedException, ExecutionException,
			TimeoutException 
	{
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).invokeAny(tasks, timeout, unit);
	}

	@Override
	public void execute(Runnable command) 
	{
		// Nothing is returned, so a failure of the command is not reported to the caller.
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).execute(command);
	}

	@Override
	public String getPartitionKey() {
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).getPartitionKey();
	}

	@Override
	public String getName() 
	{
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).getName();
	}

	@Override
	public String getServiceName() 
	{
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).getServiceName();
	}

	@Override
	public void destroy()
	{
		// Because every method resolves the executor by name on each call, this wrapper holds no
		// reference that destroy could leave pointing at a removed object.
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).destroy();
	}

	@Override
	public void execute(Runnable command, MemberSelector memberSelector)
	{
		// The selector decides which cluster member runs the command; Hazelcast applies the
		// selection.
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).execute(command, memberSelector);
	}

	@Override
	public void executeOnKeyOwner(Runnable command, Object key) 
	{
		// Runs the command on the member that owns the partition of the given key, so work for one
		// key lands where that key's data lives.
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).executeOnKeyOwner(command, key);
	}

	@Override
	public void executeOnMember(Runnable command, Member member)
	{
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).executeOnMember(command, member);
	}

	@Override
	public void executeOnMembers(Runnable command, Collection<Member> members)
	{
		// The command is sent to each member in the collection.
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).executeOnMembers(command, members);
	}

	@Override
	public void executeOnMembers(Runnable command, MemberSelector memberSelector)
	{
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).executeOnMembers(command, memberSelector);
	}

	@Override
	public void executeOnAllMembers(Runnable command) 
	{
		// The command runs once on every member of the cluster.
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).executeOnAllMembers(command);
	}

	@Override
	public <T> Future<T> submit(Callable<T> task, MemberSelector memberSelector)
	{
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submit(task, memberSelector);
	}

	@Override
	public <T> Future<T> submitToKeyOwner(Callable<T> task, Object key) 
	{
		// Returns a Future for the task run on the owner of the key's partition.
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToKeyOwner(task, key);
	}

	@Override
	public <T> Future<T> submitToMember(Callable<T> task, Member member) 
	{
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMember(task, member);
	}

	@Override
	public <T> Map<Member, Future<T>> submitToMembers(Callable<T> task,
			Collection<Member> members)
	{
		// The map has one Future per targeted member, keyed by that member.
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMembers(task, members);
	}

	@Override
	public <T> Map<Member, Future<T>> submitToMembers(Callable<T> task,
			MemberSelector memberSelector)
	{
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMembers(task, memberSelector);
	}

	@Override
	public <T> Map<Member, Future<T>> submitToAllMembers(Callable<T> task) 
	{
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToAllMembers(task);
	}

	@Override
	public <T> void submit(Runnable task, ExecutionCallback<T> callback) 
	{
		// Instead of a Future, the result or failure is delivered to the callback.
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submit(task, callback);
	}

	@Override
	public <T> void submit(Runnable task, MemberSelector memberSelector,
			ExecutionCallback<T> callback) 
	{
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submit(task, memberSelector, callback);
	}

	@Override
	public <T> void submitToKeyOwner(Runnable task, Object key,
			ExecutionCallback<T> callback)
	{
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToKeyOwner(task, key, callback);
	}

	@Override
	public <T> void submitToMember(Runnable task, Member member,
			ExecutionCallback<T> callback)
	{
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMember(task, member, callback);
	}

	@Override
	public void submitToMembers(Runnable task, Collection<Member> members,
			MultiExecutionCallback callback)
	{
		// The multi-execution callback receives a response from each targeted member.
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMembers(task, members, callback);
	}

	@Override
	public void submitToMembers(Runnable task, MemberSelector memberSelector,
			MultiExecutionCallback callback)
	{
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMembers(task, memberSelector, callback);
	}

	@Override
	public void submitToAllMembers(Runnable task, MultiExecutionCallback callback) 
	{
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToAllMembers(task, callback);
	}

	@Override
	public <T> void submit(Callable<T> task, ExecutionCallback<T> callback)
	{
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submit(task, callback);		
	}

	@Override
	public <T> void submit(Callable<T> task, MemberSelector memberSelector,
			ExecutionCallback<T> callback) 
	{
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submit(task, memberSelector, callback);		
	}

	@Override
	public <T> void submitToKeyOwner(Callable<T> task, Object key,
			ExecutionCallback<T> callback)
	{
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToKeyOwner(task, key, callback);
	}

	public <T> void submitToMember(Callable<T> task, Member member,
			ExecutionCallback<T> callback) 
	{
		// Sends the task to the given member and passes its result to the callback.
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMember(task, member, callback);
	}

	@Override
	public <T> void submitToMembers(Callable<T> task,
			Collection<Member> members, MultiExecutionCallback callback) 
	{
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMembers(task, members, callback);
	}

	@Override
	public <T> void submitToMembers(Callable<T> task,
			MemberSelector memberSelector, MultiExecutionCallback callback) 
	{
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToMembers(task, memberSelector, callback);
	}

	@Override
	public <T> void submitToAllMembers(Callable<T> task,
			MultiExecutionCallback callback)
	{
		// Every member runs the task, and the callback gathers all their responses.
		hazelcast.getExecutorService(EXECUTION_SERVICE_ID).submitToAllMembers(task, callback);
	}

	@Override
	public LocalExecutorStats getLocalExecutorStats() 
	{
		// The statistics describe only the local member's view of the named executor, not the
		// whole cluster.
		return hazelcast.getExecutorService(EXECUTION_SERVICE_ID).getLocalExecutorStats();
	}
}
