package com.garletia.mule.cluster.boot;

import com.gigaspaces.cluster.activeelection.SpaceMode;
import com.j_spaces.kernel.ResourceLoader;
import com.sun.jini.reggie.GigaRegistrar;
import com.sun.jini.start.NonActivatableServiceDescriptor;
import com.sun.jini.start.ServiceProxyAccessor;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.module.management.util.ManagementUtils;
import org.mule.util.UUID;
import org.mule.util.concurrent.Latch;
import org.openspaces.admin.space.Space;
import org.openspaces.admin.space.SpaceInstance;
import org.openspaces.admin.space.Spaces;
import org.openspaces.core.EntryAlreadyInSpaceException;
import org.openspaces.core.GigaSpace;
import org.openspaces.core.GigaSpaceConfigurer;
import org.openspaces.core.space.UrlSpaceConfigurer;

/**
 * The <code>GigaSpacesPartitionManager</code> is responsible for organising this
 * cluster into four partitions, each mapped by two nodes (a primary and a backup).
 * It uses GigaSpaces lookup services and commands written to a command space
 * to coordinate the nodes.
 * 
 * At startup, partition 1 is mapped first. A node holding a mapping of partition 1
 * then maps partitions 2 to 4, choosing the primary or backup slot from its own
 * slot in partition 1.
 * 
 * Once all partitions are mapped, a poller periodically rebalances the partitions
 * among the active nodes, and falls back to a recovery mode whenever a partition
 * is left unmapped.
 */
public class GigaSpacesPartitionManager implements GigaSpacesManager.ClusteredProxyProvider
{

	protected static final Log logger = LogFactory.getLog(GigaSpacesPartitionManager.class);

	protected GigaSpacesManager manager;
	protected GigaSpace commandProxy;
	private GigaSpace clusteredProxy;
	private volatile boolean hasLUS;
	private boolean disposing = false;
	private volatile boolean isRecoveryMode = false;

	private ReentrantReadWriteLock partitionLock;
	private Lock readLock;
	private Lock writeLock;

	/**
	 * Indexed by partition id 1 to 4, so a partition id can be used directly as the index. Entries
	 * are written under writeLock and read through the lock handed out by getPartitionReadLock.
	 */
	private GigaSpacesPartition[] partitions = new GigaSpacesPartition[5]; // 1..4. 0 is unused

	/**
	 * Four partitions with a primary and a backup slot each give eight space instances.
	 */
	private static final int TOTAL_SPACE_INSTANCES = 8;

	private Timer pollingThread;
	private Timer checkingThread;

	private String selfUUID = UUID.getUUID();

	private String[] partitionCommandIDs = new String[5]; // 1.. 4. 0 is unused

	private String lf = System.getProperty("line.separator");

	/**
	 * Lease of every command written to the command space. A partition lock or node announcement
	 * disappears by itself after a minute if its writer stops renewing it.
	 */
	private static final long COMMAND_LEASE = 60000; // 1 min

	/**
	 * Indices into the array returned by getLocalMappingNumbers.
	 */
	private int	PRIMARY = 0;
	private int	BACKUP = 1;
	private int	TOTAL = 2;

	public GigaSpacesPartitionManager(GigaSpacesManager manager)
	{
		this.manager = manager;

		partitionCommandIDs[1] = "Partition_1_Command";
		partitionCommandIDs[2] = "Partition_2_Command";
		partitionCommandIDs[3] = "Partition_3_Command";
		partitionCommandIDs[4] = "Partition_4_Command";
	}

	@Override
	public GigaSpace getClusteredProxy()
	{
		return clusteredProxy;
	}

	public void initialise() throws Exception
	{
		// Fixed ten second pause before any lookup or mapping is attempted.
		Thread.sleep(10000);

		partitionLock = new ReentrantReadWriteLock();
		readLock = partitionLock.readLock();
		writeLock = partitionLock.writeLock();

		boolean createdLus = ensureLUS();

		PartitionEntry[][] current = getCurrentPartitionEntries();

		// No space instance is visible yet. Poll once a second for up to 30 seconds if this node
		// started its own lookup service, or 60 seconds otherwise, and stop early once other nodes
		// have mapped all four partitions.
		if (totalMappedPartitions(current) == 0)
		{

			// Only delay if this is a cold start or cluster restart; not if we just booted a host.
			int repetitions = createdLus ? 30 : 60;
			for (int i = 0; i < repetitions; ++i)
			{
				Thread.sleep(1000);

				current = getCurrentPartitionEntries();

				int number = totalMappedPartitions(current);

				if (logger.isDebugEnabled())
				{
					logger.debug(number + " partitions seen on iteration");

					dumpPartitionStatus(current);
				}

				if (isAllPartitionsMapped(current))
				{
					break;
				}
			}
		}

		
		// This loop repeatedly tries to start primary, then secondary or primary,
		// then secondary, etc. etc. If all startups fail or there is some other
		// misconfiguration, then it might never break out of the loop.

		while (true)
		{
			// Each round re-reads the state, because other nodes map partitions concurrently.
			current = getCurrentPartitionEntries();

			dumpPartitionStatus(current);

			if (isAllPartitionsMapped(current))
			{
				logger.info("All partitions mapped: initialization complete.");
				break;
			}

			doPrimaryStartupSequence(current);

			current = getCurrentPartitionEntries();

			dumpPartitionStatus(current);

			if (isAllPartitionsMapped(current))
			{
				logger.info("All partitons mapped: initialization complete.");
				break;
			}

			// This method does nothing unless this node holds a mapping of partition 1.
			doSecondaryStartupSequence(current);

			// Re-read after the secondary sequence so the pause is only taken when a round left
			// partitions unmapped.
			current = getCurrentPartitionEntries();

			if (!isAllPartitionsMapped(current))
			{
				// To prevent the hammering of a non functioning cluster.
				Thread.sleep(5000);
			}

		}

		// The proxies and timers are created only after every partition is mapped. The pollers
		// must not start before that.
		createCommandProxy();

		createClusteredProxy();

		pollingThread = new Timer(getClass().getSimpleName() + ".poll", true);
		// Both timers run on daemon threads every ten seconds, starting immediately.
		pollingThread.schedule(new Poller(), 0L, 10 * 1000L);

		checkingThread = new Timer(getClass().getSimpleName() + ".checkLUS", true);
		checkingThread.schedule(new LUSChecker(), 0L, 10 * 1000L);
	}


	@Override
	public boolean allPartitionsMapped()
	{
		// False while the poller has seen an unmapped partition and has not yet finished recovery.
		return !isRecoveryMode;
	}

	@Override
	public Lock getPartitionReadLock()
	{
		return readLock;
	}

	public void dispose()
	{
		// Set first so that exceptions thrown by timer tasks still running during shutdown are not
		// logged.
		disposing = true;

		pollingThread.cancel();
		pollingThread = null;
		checkingThread.cancel();
		checkingThread = null;

		for (int i = 1 /* there is no partition zero */; i < partitions.length; ++i)
		{
			GigaSpacesPartition partition = partitions[i];
			if (partition != null)
			{
				partition.dispose();
				partitions[i] = null;
			}
		}
	}

	/**
	 * Maps partition 1 on this node.
	 * 
	 * Only takes action if partition 1 is not already fully mapped and this node
	 * is not already involved in it.
	 * 
	 * @param current the current partition entries.
	 * @throws Exception
	 */
	private void doPrimaryStartupSequence(PartitionEntry[][] current) throws Exception
	{
		if (!isPartitionFullyMapped(current, 1) && localMappingOf(current, 1) == null)
		{
			// Node 1 takes slot 1, any other node slot 0; switch slots if the chosen one is already in use.
			int backupId = manager.clusterNodeId == 1 ? 1 : 0;
			// A slot already held in any mode other than NONE is taken, so this node uses the
			// other slot of partition 1.
			if (current[1][backupId] != null && current[1][backupId].currentMode != SpaceMode.NONE)
			{
				backupId = 1 - backupId;
			}

			// Failing to map partition 1 within the timeout restarts or exits the process.
			mapPartitionOrExit(1, backupId);
		}
	}

	/**
	 * This method runs the true mapPartition method but makes sure that if this fails,
	 * then the entire instance is restarted. This is the best mechanism to fix what has
	 * to be a stuck instance. 
	 * 
	 * @param partitionId the partition to map
	 * @param backupId the slot of the partition to map
	 * @throws Exception
	 */
	private void mapPartitionOrExit(final int partitionId, final int backupId)
		throws Exception
	{
		// The mapping runs on its own thread so a hanging initialise cannot block startup for more
		// than 30 seconds.
		Object retval = runWithTimeout(new RunnableWithReturn()
		{
			@Override
			public Object doRun() throws Exception
			{
				logger.info("Mapping partition " + partitionId);

				return GigaSpacesPartitionManager.this.mapPartition(partitionId, backupId);
			}
		}, 30000L);

		// Null means the timeout expired. A normal result is a non-null PartitionEntry, because
		// mapPartition(int, int) catches its own exceptions. The process is restarted, and if the
		// restart returns within a minute or throws, the JVM exits with status 1.
		if (retval == null)
		{
			try
			{
				logger.warn("Restarting Mule ...");
				ManagementUtils.restart();
				Thread.sleep(60000L);
			}
			catch (Exception ex)
			{
				logger.warn("Exception from restart attempt", ex);
			}

			logger.warn("Restart failed. Exiting ...");
			System.exit(1);
		}
		else if (retval instanceof Exception)
		{
			// Rethrows an exception that doRun threw within the time limit.
			throw (Exception) retval;
		}
	}

	/**
	 * If this node holds a mapping of partition 1, maps every unmapped partition
	 * among 2 to 4 on this node, choosing the slot from this node's slot in partition 1.
	 * 
	 * @param current the current partition entries.
	 * @throws Exception
	 */
	public void doSecondaryStartupSequence(PartitionEntry[][] current) throws Exception
	{
		PartitionEntry partitionOneEntry = localMappingOf(current, 1);
		if (partitionOneEntry != null)
		{
			for (int partitionId = 2; partitionId <= 4; ++partitionId)
			{
				if (!isPartitionMapped(current, partitionId))
				{
					// Are we the primary or backup for this partition?
					int backupId = partitionOneEntry.getBackupNodeId();
					if (partitionId % 2 == 0)
					{
						backupId = 1 - backupId;
					}
					// The slot is left alone if another node already occupies it, even in mode
					// NONE.
					if (current[partitionId][backupId] == null)
					{
						mapPartitionOrExit(partitionId, backupId);
					}
					// Refresh after each attempt so the next partition is judged on the new state.
					current = getCurrentPartitionEntries();
				}
			}
		}
	}


	private boolean isAllPartitionsMapped(PartitionEntry[][] current)
	{
		for (int pid = 1; pid <= 4; ++pid)
		{
			if (!isPartitionMapped(current, pid))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Uses the GigaSpaces command proxy to 
	 * work out the current active Mule instances.
	 * 
	 * @return the set of active instances. 
	 */
	protected Set<Integer> getActiveMuleInstances()
	{
		// A set is used because a node may have more than one announcement entry alive. Each id
		// then counts once.
		Set<Integer> instances = new HashSet<Integer>(4);

		// Get the active instances in the cluster.
		MuleClusterCommand template = new MuleClusterCommand();
		template.setCommand(MuleClusterCommandTypes.ANNOUNCE_NODE);
		// Announcements are written every ten seconds with a one minute lease. The result is the
		// set of nodes that announced within about the last minute. This requires the command
		// proxy to exist.
		MuleClusterCommand[] currentNodes = commandProxy.readMultiple(template, Integer.MAX_VALUE);
		for (MuleClusterCommand node : currentNodes)
		{
			instances.add(node.getNodeId());
		}
		return instances;
	}

	private int getLowestActiveClusterNodeId(PartitionEntry[][] current)
	{
		int lowest = Integer.MAX_VALUE;
		for (int partitionId = 1; partitionId <= 4; ++partitionId)
		{
			for (int backupId = 0; backupId <= 1; ++backupId)
			{
				PartitionEntry entry = current[partitionId][backupId];
				if (entry != null)
				{
					lowest = Math.min(lowest, entry.getNodeId());
				}
			}
		}

		return lowest == Integer.MAX_VALUE ? 0 : lowest;
	}

	/**
	 * Searches the fully mapped partitions for a local mapping that this node
	 * can give up.
	 * 
	 * When looking for primaries only, a mapping whose other node is one of the
	 * most deprived nodes is preferred. Otherwise only mappings whose other node
	 * is not among the most deprived are considered, and backup mappings are preferred.
	 * 
	 * @param current the current partition entries.
	 * @param activeNodes the currently active cluster nodes. 
	 * @param primaryOnly whether or not only primary mappings are considered
	 * @return a suitable partition to unmap, or null if there is none.
	 */
	private PartitionEntry findUnmappable(PartitionEntry[][] current, Set<Integer> activeNodes, boolean primaryOnly)
	{
		Set<Integer> mostDeprivedNodes = findMostDeprivedNodes(current, activeNodes, primaryOnly);
		
		List<PartitionEntry> candidates = new ArrayList<PartitionEntry>();
		// Scans downward, so that among equal candidates the highest partition id is found first.
		for (int partitionId = 4; partitionId >= 1; --partitionId)
		{
			if (isPartitionFullyMapped(current, partitionId))
			{
				PartitionEntry candidate = localMappingOf(current, partitionId);
				
				// If the mapping is local and suitable.
				if (candidate != null && candidate.getCurrentMode() != SpaceMode.NONE && (!primaryOnly || candidate.getCurrentMode() == SpaceMode.PRIMARY))
				{
					// The other slot of the same partition. It is never null here, because the
					// partition is fully mapped.
					PartitionEntry candidatesOther = current[partitionId][1 - candidate.getBackupNodeId()];
					if (primaryOnly)
					{
						// Giving up a primary shared with a deprived node lets that node take over
						// the primary.
						if (mostDeprivedNodes.contains(candidatesOther.getNodeId()))
						{
							return candidate;
						}
						candidates.add(candidate);
					}
					else if (!mostDeprivedNodes.contains(candidatesOther.getNodeId()))
					{
						// Always prefer a partition where we're backup.
						if (candidate.currentMode == SpaceMode.BACKUP)
						{
							return candidate;
						}
						candidates.add(candidate);
					}
				}
			}
		}
		// Falls back to the first candidate collected, which has the highest partition id.
		return candidates.size() == 0 ? null : candidates.get(0);
	}


	/**
	 * This method goes round the active nodes other than this one and finds
	 * the nodes with the least number of partitions allocated. This enables 
	 * {@link #findUnmappable(PartitionEntry[][], Set, boolean)} to prefer
	 * or avoid partitions shared with those nodes. 
	 *  
	 * @param current the current node setup. 
	 * @param activeNodes the currently active cluster nodes
	 * @param primaryOnly whether or not we're finding for primaries or either
	 * @return a Set of the most deprived nodes in the cluster. 
	 */
	private Set<Integer> findMostDeprivedNodes(PartitionEntry[][] current, Set<Integer> activeNodes,
		boolean primaryOnly)
	{
		// Counts are indexed by node id in an array of size 5. Node ids above 4 would throw
		// ArrayIndexOutOfBoundsException.
		int[] counts = primaryOnly ? getMappingCounts(current, SpaceMode.PRIMARY) : getMappingCounts(current);
		
		Set<Integer> mostDeprived = new HashSet<Integer>();
		// If only this node is active, min stays Integer.MAX_VALUE and the returned set is empty.
		int min = Integer.MAX_VALUE;

		// Never mind this node; getLocalMappingNumbers covers this.
		for (int nodeId : activeNodes)
		{
			if (nodeId == manager.clusterNodeId)
			{
				continue;
			}
			
			min = Math.min(min, counts[nodeId]);
		}
		for (int nodeId : activeNodes)
		{
			if (nodeId == manager.clusterNodeId)
			{
				continue;
			}
			if (min == counts[nodeId])
			{
				mostDeprived.add(nodeId);
			}
		}

		return mostDeprived;
	}
	
	/**
	 * Returns a count of the number of mappings on all Mule cluster nodes.
	 * 
	 * @param current the current mappings.
	 * @return the mapping count indexed by nodeId. 
	 */
	private int[] getMappingCounts(PartitionEntry[][] current)
	{
		int[] counts = new int[5];
		for (int partitionId = 1; partitionId <= 4; ++partitionId)
		{
			for (int backupId = 0; backupId <= 1; ++backupId)
			{
				PartitionEntry entry = current[partitionId][backupId];
				// Only PRIMARY and BACKUP count. Slots in mode NONE are ignored.
				if (entry != null && (entry.currentMode == SpaceMode.PRIMARY || entry.currentMode == SpaceMode.BACKUP))
				{
					++counts[entry.getNodeId()];
				}
			}
		}
		return counts;
	}
	
	
	/**
	 * Returns a count of the number of mappings on all Mule cluster nodes
	 * for the given mode (PRIMARY or BACKUP).
	 * 
	 * @param current the current mappings.
	 * @param mode PRIMARY or BACKUP
	 * @return the mapping count indexed by nodeId. 
	 */
	private int[] getMappingCounts(PartitionEntry[][] current, SpaceMode mode)
	{
		int[] counts = new int[5];
		for (int partitionId = 1; partitionId <= 4; ++partitionId)
		{
			for (int backupId = 0; backupId <= 1; ++backupId)
			{
				PartitionEntry entry = current[partitionId][backupId];
				if (entry != null && entry.currentMode == mode)
				{
					++counts[entry.getNodeId()];
				}
			}
		}
		return counts;
	}



	/**
	 * Goes around all valid partitions to find one that is not fully
	 * mapped and that this node has no mapping of. 
	 * 
	 * @param current the current cluster state. 
	 * @return a mappable partition, or 0 if there is none.
	 */
	private int findMappable(PartitionEntry[][] current)
	{
		for (int partitionId = 1; partitionId <= 4; ++partitionId)
		{
			if (!isPartitionFullyMapped(current, partitionId))
			{
				if (localMappingOf(current, partitionId) == null)
				{
					return partitionId;
				}
			}
		}
		// 0 is never a valid partition id, so it marks "none found".
		return 0;
	}

	/**
	 * Returns the as near as possible number of partitions
	 * mapped for the calling node overall and into the Primary
	 * and Backup modes. 
	 * 
	 * @param current the current partition entries.
	 * @return the counts indexed by PRIMARY, BACKUP and TOTAL.
	 */
	private int[] getLocalMappingNumbers(PartitionEntry[][] current)
	{
		int[] numbers = new int[3];
		for (int partitionId = 1; partitionId <= 4; ++partitionId)
		{
			for (int backupId = 0; backupId <= 1; ++backupId)
			{
				PartitionEntry entry = current[partitionId][backupId];
				if (entry != null)
				{
					if (entry.getNodeId() == manager.clusterNodeId)
					{
						// Local entries in mode NONE are not counted.
						switch (entry.getCurrentMode())
						{
							case PRIMARY :
							++numbers[PRIMARY];
							break;

							case BACKUP :
							++numbers[BACKUP];
						}
					}
				}
			}
		}
		numbers[TOTAL] = numbers[PRIMARY] + numbers[BACKUP];
		return numbers;
	}

	private boolean isPartitionMapped(PartitionEntry[][] current, int pid)
	{
		for (int backupId = 0; backupId <= 1; ++backupId)
		{
			PartitionEntry entry = current[pid][backupId];
			// A partition counts as mapped when at least one slot is PRIMARY or BACKUP.
			if (entry != null && (entry.currentMode == SpaceMode.PRIMARY || entry.currentMode == SpaceMode.BACKUP))
			{
				return true;
			}
		}
		return false;
	}
	
	private boolean isPartitionFullyMapped(PartitionEntry[][] current, int partitionId)
	{
		int count = 0;
		for (int backupId = 0; backupId <= 1; ++backupId)
		{
			PartitionEntry entry = current[partitionId][backupId];
			if (entry != null && (entry.currentMode == SpaceMode.PRIMARY || entry.currentMode == SpaceMode.BACKUP))
			{
				++count;
			}
		}
		// Fully mapped means both slots are PRIMARY or BACKUP.
		return count == 2;
	}


	private PartitionEntry localMappingOf(PartitionEntry[][] current, int partitionId)
	{
		PartitionEntry entry;
		for (int backupId = 0; backupId <= 1; ++backupId)
		{
			entry = current[partitionId][backupId];
			if (entry != null)
			{
				// Matches on node id alone. The returned entry may be in mode NONE.
				if (entry.getNodeId() == manager.clusterNodeId)
				{
					return entry;
				}
			}
		}
		
		return null;
	}

	public int totalMappedPartitions(PartitionEntry[][] current)
	{
		int count = 0;
		for (int partitionId = 1; partitionId <= 4; ++partitionId)
		{
			for (int backupId = 0; backupId <= 1; ++backupId)
			{
				// Counts occupied slots in any mode, NONE included. The maximum is 8.
				if (current[partitionId][backupId] != null)
				{
					++count;
				}
			}
		}
		return count;
	}

	public GigaSpacesManager getManager()
	{
		return manager;
	}

	public GigaSpacesPartition[] getPartitions()
	{
		return partitions;
	}
	
	/**
	 * @return true if this node has Partition 1 primary. 
	 */
	public boolean isPrimaryPollingInstance()
	{
		for (GigaSpacesPartition partition : partitions)
		{
			// Reads the mode as last copied from the admin view by updatePartitionModes.
			if (partition != null && partition.partitionId == 1 && partition.spaceMode == SpaceMode.PRIMARY)
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Creates the proxy used to read and write cluster commands. 
	 */
	protected void createCommandProxy()
	{
		commandProxy = new GigaSpaceConfigurer(new UrlSpaceConfigurer("jini://*/*/" + manager.GSclusterName).lookupGroups(manager.GSclusterName)).gigaSpace();
	}

	private void createClusteredProxy()
	{
		// Unlike the command proxy, this proxy carries the manager's transaction manager.
		clusteredProxy = new GigaSpaceConfigurer(new UrlSpaceConfigurer("jini://*/*/" + manager.GSclusterName).lookupGroups(manager.GSclusterName)).transactionManager(manager.transactionManager).gigaSpace();
	}

	/**
	 * Writes a temporary command entry for the partition so that only one
	 * Mule instance maps or unmaps that partition at any one time.
	 * 
	 * @param command the kind of request the lock is taken for
	 * @param partitionId the pid of the partition to lock. 
	 * @return whether or not the lock was got
	 */
	protected boolean tryToLockPartition(MuleClusterCommandTypes command, int partitionId)
	{
		try
		{
			// All nodes use the same fixed id per partition. A second write of that id fails with
			// EntryAlreadyInSpaceException, and that failure is what makes this a lock. The lease
			// frees the lock after a minute if its holder dies.
			MuleClusterCommand cmd = MuleClusterCommand.partitionCommand(partitionCommandIDs[partitionId], command, partitionId);
			commandProxy.write(cmd, COMMAND_LEASE, 0L, 4);
			return true;
		}
		catch (EntryAlreadyInSpaceException ex)
		{
			// Another instance already holds the lock for this partition.
		}
		catch (Exception ex)
		{
			logger.warn("Exception writing command", ex);
		}
		return false;
	}

	protected void removeCommand(int partitionId)
	{
		try
		{
			// Matches on node id and partition id, so only commands written by this node for that
			// partition are cleared.
			MuleClusterCommand template = new MuleClusterCommand();
			template.setNodeId(manager.clusterNodeId);
			template.setPartitionId(partitionId);
			commandProxy.clear(template);
		}
		catch (Exception ex)
		{
			logger.warn("Exception removing command", ex);
		}
	}


	/**
	 * Used to map this Node onto a partition that isn't mapped yet.
	 * 
	 * @param current current partition entries
	 * @return true if a mapping was found. 
	 */
	private boolean mapOneUnmappedPartition(PartitionEntry[][] current)
	{
		for (int partitionId = 1; partitionId <= 4; ++partitionId)
		{
			if (!isPartitionMapped(current, partitionId))
			{
				// Takes the first unmapped partition this node manages to lock and map.
				if (mapPartition(partitionId))
				{
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Locks the partition and maps this node onto the first free slot of it.
	 * 
	 * @param partitionId the partition we want to create a mapping for. 
	 * @return true if this node could grab the primary or backup slot. 
	 */
	private boolean mapPartition(int partitionId)
	{
		if (tryToLockPartition(MuleClusterCommandTypes.REQUEST_MAP_PARTITION, partitionId))
		{
			try
			{
				// Check that there will definitely be one slot available after locking.
				PartitionEntry[][] current = getCurrentPartitionEntries();
				// -1 means both slots were occupied once the lock was held.
				int backupId = - 1;
				for (int i = 0; i <= 1; ++i)
				{
					if (current[partitionId][i] == null)
					{
						backupId = i;
						break;
					}
				}
				if (backupId >= 0)
				{
					// Null if the mapping failed.
					return mapPartition(partitionId, backupId) != null;
				}
			}
			finally
			{
				// The lock entry is removed whether or not the mapping succeeded.
				removeCommand(partitionId);
			}
		}
		return false;
	}

	protected PartitionEntry mapPartition(int partitionId, int backupId)
	{
		try
		{
			logger.info(MessageFormat.format("About to map partition ({0},{1})", partitionId, backupId));

			GigaSpacesPartition partition = new GigaSpacesPartition();
			partition.initialise(manager.GSclusterName, partitionId, backupId, manager.getTransactionManager());
			// Only the array store happens under the write lock. The slow initialise runs outside
			// it.
			writeLock.lock();
			partitions[partitionId] = partition;
			writeLock.unlock();

			logger.info(MessageFormat.format("Mapped partition ({0},{1})", partitionId, backupId));

			dumpPartitionStatus(getCurrentPartitionEntries());

			// The real mode is not known yet. NONE is reported, and callers only test the result
			// for null.
			return new PartitionEntry(partitionId, backupId, SpaceMode.NONE, manager.clusterNodeId);
		}
		catch (Exception ex)
		{
			logger.warn("Exception mapping partition", ex);
			return null;
		}
	}

	protected void unmapPartition(PartitionEntry entry)
	{
		GigaSpacesPartition partition = partitions[entry.partitionId];
		if (partition != null)
		{
			if (tryToLockPartition(MuleClusterCommandTypes.REQUEST_UNMAP_PARTITION, entry.partitionId))
			{
				try
				{
					logger.info(MessageFormat.format("About to unmap partition ({0},{1})", entry.partitionId, entry.backupNodeId));
					// The write lock is held across dispose. Readers never see a partition that is
					// being shut down, and the slot is already cleared before dispose runs.
					writeLock.lock();
					partition.spaceMode = SpaceMode.NONE;
					partitions[entry.partitionId] = null;
					try
					{
						partition.dispose();
						logger.info(MessageFormat.format("Unmapped partition ({0},{1})", entry.partitionId, entry.backupNodeId));
						dumpPartitionStatus(getCurrentPartitionEntries());
					}
					catch (Exception ex)
					{
						logger.warn("Exception unmapping partition", ex);
					}
					finally
					{
						writeLock.unlock();
					}
				}
				finally
				{
					removeCommand(entry.partitionId);
				}
			}
		}
	}

	private boolean createLUS()
	{

		try
		{
			URL reggieConfig = ResourceLoader.getServicesConfigUrl();
			String config = reggieConfig.toExternalForm();
			// put returns the old value of the group property. It is restored only if there was
			// one, and otherwise the cluster group stays set.
			String previousLookupGroup = (String) System.getProperties().put("com.gs.jini_lus.groups", manager.GSclusterName);
			GigaRegistrar gigaRegistrar = new GigaRegistrar(new String[] {config}, null);
			if (previousLookupGroup != null)
			{
				System.getProperties().put("com.gs.jini_lus.groups", previousLookupGroup);
			}
			ServiceProxyAccessor reggieProxy = (ServiceProxyAccessor) gigaRegistrar;
			Object proxy = reggieProxy.getServiceProxy();
			// Registers the started registrar with its proxy.
			new NonActivatableServiceDescriptor.Created(gigaRegistrar, proxy);
		}
		catch (Exception e)
		{
			logger.warn("Could not start embedded LUS: ", e);
			return false;
		}

		// Reached only when every step above succeeded.
		hasLUS = true;

		logger.info("Created lookup service");

		return true;
	}
	
	/**
	 * A very simple way to timeout an operation that needs to be
	 * bounded.
	 * 
	 * @param toRun the operation to run
	 * @param timeoutInMills the timeout in milliseconds
	 * @return whatever <tt>toRun.doRun</tt> returned or threw, 
	 * or null if it timed out.
	 */
	private Object runWithTimeout(final RunnableWithReturn toRun, long timeoutInMills)
	{
		final Latch latch = new Latch();
		Runnable target;
		Thread async = new Thread(target = new Runnable()
		{

			@Override
			public void run()
			{
				toRun.run();
				latch.release();
			}
		}, getClass().getSimpleName() + ".asnyc");

		async.start();
		try
		{
			// After a timeout the worker thread keeps running, and its result is discarded.
			if (!latch.await(timeoutInMills, TimeUnit.MILLISECONDS))
			{
				// Timed out.
				return null;
			}
			
			return toRun.getReturn();
		}
		catch (InterruptedException e)
		{
		}
		// An interrupt while waiting is treated like a timeout.
		return null;
	}

	private boolean ensureLUS()
	{
		// Waits up to five seconds for one lookup service, and starts an embedded one only if none
		// is found.
		if (!manager.admin.getLookupServices().waitFor(1, 5L, TimeUnit.SECONDS))
		{
			return createLUS();
		}
		else
		{
			logger.debug("Skipping creation of lookup service");
		}
		// Returns true only when this call started a lookup service.
		return false;
	}

	protected PartitionEntry[][] getCurrentPartitionEntries()
	{
		try
		{
			// Index [partition id][backup id]. Slots with no visible instance stay null.
			PartitionEntry[][] current = new PartitionEntry[5][2]; //1..4.  [0] is unused.
			Spaces spaces = manager.admin.getSpaces();
			for (Space space : spaces.getSpaces())
			{
				if (space.getName().equals(manager.GSclusterName))
				{
					for (SpaceInstance instance : space.getInstances())
					{
						int nodeId;
						try
						{
							// The node id comes from the mule.clusterNodeId system property of the
							// instance's JVM. Any failure to read or parse it gives 0.
							nodeId = Integer.parseInt(instance.getVirtualMachine().getDetails().getSystemProperties().get("mule.clusterNodeId"));
						}
						catch (Exception ex)
						{
							nodeId = 0;
						}
						int partitionId = instance.getInstanceId();
						int backupId = instance.getBackupId();
						PartitionEntry entry = new PartitionEntry(partitionId, backupId, instance.getMode(), nodeId);
						current[partitionId][backupId] = entry;
					}
				}
			}
			return current;
		}
		catch (Exception ex)
		{
			logger.warn("Exception reading partition information", ex);
		}
		// Callers index into the result without a null check. In the poller the resulting
		// exception is caught and logged.
		return (PartitionEntry[][]) null;
	}

	private void announceSelf()
	{
		MuleClusterCommand announceCommand = MuleClusterCommand.announceNode(selfUUID, manager.clusterNodeId);
		commandProxy.write(announceCommand, COMMAND_LEASE);
	}

	protected void dumpPartitionStatus(PartitionEntry[][] current)
	{
		// Copies the observed modes onto the local partitions before they are printed.
		updatePartitionModes(current);

		logger.info(lf + "Current Partition entries: " + lf + getPartitionEntriesString(current));
		logger.info(lf + "Current Mapped partitions for node: " + manager.clusterNodeId + lf + getPartitionsString());
	}

	// =================================================================================
	//
	// Wrapper class for a simple tuple.
	//
	// =================================================================================

	public class PartitionEntry
	{
		private int partitionId;
		private int backupNodeId;
		private SpaceMode currentMode;
		private int nodeId;

		public PartitionEntry(int partitionId, int backupNodeId, SpaceMode currentMode, int nodeId)
		{
			super();
			this.partitionId = partitionId;
			this.backupNodeId = backupNodeId;
			this.currentMode = currentMode;
			this.nodeId = nodeId;
		}

		public int getPartitionId()
		{
			return partitionId;
		}

		public int getBackupNodeId()
		{
			return backupNodeId;
		}

		public SpaceMode getCurrentMode()
		{
			return currentMode;
		}

		public int getNodeId()
		{
			return nodeId;
		}
		
		public boolean isLocal()
		{
			return nodeId == manager.clusterNodeId;
		}
		
		public PartitionEntry copyOf()
		{
			return new PartitionEntry(partitionId, backupNodeId, currentMode, nodeId);
		}

		public String toString()
		{
			return "PartitionEntry: " + partitionId + ", " + backupNodeId + " on " + nodeId + ": " + currentMode;
		}
	}

	private class LUSChecker extends TimerTask
	{
		public void run()
		{
			try
			{
				// A node in recovery stops announcing, so its announcement expires and other nodes
				// stop counting it as active after a minute.
				if (!isRecoveryMode)
				{
					announceSelf();
				}
				if (!hasLUS)
				{
					// Looks for two lookup services here, while startup was satisfied with one.
					if (!manager.admin.getLookupServices().waitFor(2, 5L, TimeUnit.SECONDS))
					{
						createLUS();
					}
				}
			}
			catch (Exception ex)
			{
				if (!disposing)
				{
					logger.warn("Exception polling Lookup Services", ex);
				}
			}
		}
	}

	protected class Poller extends TimerTask
	{
		
		/**
		 * Interval in milliseconds. The default 1,800,000 is 30 minutes, and it can be changed
		 * with the mule.clusterStatusDumpInterval system property.
		 */
		private final int PARTITION_STATUS_DUMP_INTERVAL = Integer.getInteger("mule.clusterStatusDumpInterval", 1000 * 60 * 30); // 30 mins default
		
		private long lastPartitionDump = 0;
		
		private PartitionEntry[][] previous;
		private String previousLocalPartitionsString;

		public void run()
		{
			try
			{
				PartitionEntry[][] current = getCurrentPartitionEntries();
				String currentLocalPartitionsString = getPartitionsString();
				
				long currentTime = System.currentTimeMillis();
				
				// Status is dumped on any change and otherwise at most once per interval.
				if(comparePartitionsStatus(current, currentLocalPartitionsString)
					|| (currentTime - lastPartitionDump) >= PARTITION_STATUS_DUMP_INTERVAL)
				{
					dumpPartitionStatus(current);
					lastPartitionDump = currentTime;
				}
				
				savePartitionsStatus(current, currentLocalPartitionsString);
										
				// Any partition with no active slot sends this node into recovery.
				if (!isAllPartitionsMapped(current))
				{
					isRecoveryMode = true;

					handleRecoveryMode(current);
				}
				else
				{
					updatePartitionModes(current);
					
					checkIfRebalanceIsNeeded(current);
					
					// The state is read again so the modes reflect any map or unmap done by the
					// rebalance.
					current = getCurrentPartitionEntries();
					
					updatePartitionModes(current);
				}
			}
			catch (Exception ex)
			{
				if (!disposing)
				{
					logger.warn("Exception polling Admin events", ex);
				}
			}
		}
		
		private void savePartitionsStatus(PartitionEntry[][] current, String currentLocalPartitionsString)
		{
			previousLocalPartitionsString = currentLocalPartitionsString;
			
			// Entries are copied, so a later change to the current entries cannot alter the saved
			// state.
			PartitionEntry[][] newPrevious = new PartitionEntry[5][2];

			for (int partitionId = 1; partitionId <= 4; ++partitionId)
			{
				for (int backupId = 0; backupId <= 1; ++backupId)
				{
					PartitionEntry entry = current[partitionId][backupId];
					if (entry != null)
					{
						newPrevious[partitionId][backupId] = entry.copyOf();
					}
				}
			}
			
			previous = newPrevious;
		}
		
		private boolean comparePartitionsStatus(PartitionEntry[][] current, String currentLocalPartitionsString)
		{
			// The first run always counts as changed.
			if(previous == null || previousLocalPartitionsString == null)
				return true;
			
			if(!previousLocalPartitionsString.equals(currentLocalPartitionsString))
				return true;
				
			for (int partitionId = 1; partitionId <= 4; ++partitionId)
			{
				for (int backupId = 0; backupId <= 1; ++backupId)
				{
					PartitionEntry prevPE = previous[partitionId][backupId];
					PartitionEntry curPE = current[partitionId][backupId];
					
					if(prevPE == null)
					{
						//previous PE is null
						if(curPE != null)
						{
							//previous was null, now is not, so they are different
							return true;
						}
						else
						{
							//previous was null and still is null, so they are equal
							continue;
						}
					}
					else
					{
						if(curPE == null)
						{
							//previous was not null, now is, so they are different
							return true;
						}
						else
						{
							if(prevPE.getNodeId() != curPE.getNodeId()
								|| prevPE.getCurrentMode() != curPE.getCurrentMode())
							{
								//both are not null, but their values are different
								return true;
							}
							else
							{
								//both are not null, and their values are the same
								continue;
							}
						}
					}
				}
			}
			
			return false;
		}

		private void checkIfRebalanceIsNeeded(PartitionEntry[][] current)
		{
			int desiredMaxPrimary;
			int desiredMinPrimary;
			int desiredMaxTotal;
			int desiredMinTotal;


			Set<Integer> activeNodes = getActiveMuleInstances();
			int count = activeNodes.size();

			// Targets per node for eight slots. With 2 nodes each node holds 4 slots, 2 of them
			// primaries. With 3 nodes each holds 2 or 3 slots, with 1 or 2 primaries. With 4 nodes
			// each holds 2 slots, 1 of them a primary. Any other count makes no change.
			if (count >= 2 && count <= 4)
			{
				switch (count)
				{
					case 2 :
						desiredMaxPrimary = desiredMinPrimary = 2;
						desiredMaxTotal = desiredMinTotal = 4;
						break;
		
					case 3 :
						desiredMaxPrimary = 2;
						desiredMinPrimary = 1;
						desiredMaxTotal = 3;
						desiredMinTotal = 2;
						break;
	
					case 4 :
						desiredMaxPrimary = desiredMinPrimary = 1;
						desiredMaxTotal = desiredMinTotal = 2;
						break;
	
					default :
						// Don't do anything.
						return;
				}

			// "Soft" rules: only unmap once every space instance is mapped.
			
			int[] numbers = getLocalMappingNumbers(current);
				
			// A node unmaps only when all eight slots are occupied. Nodes never give up partitions
			// while some slot is still free.
			if(totalMappedPartitions(current) >= TOTAL_SPACE_INSTANCES)
			{
				// At most one map or unmap happens per poll, so the cluster converges over several
				// ten second rounds.
				if (numbers[PRIMARY] > desiredMaxPrimary)
				{
					// Unmap one Primary partition here
					PartitionEntry entry = findUnmappable(current, activeNodes, true);
					if (entry != null)
					{
						unmapPartition(entry);
						return;
					}
				}
						
				if (numbers[TOTAL] > desiredMaxTotal)
				{
					// Unmap one partition here
					PartitionEntry entry = findUnmappable(current, activeNodes, false);
					if (entry != null)
					{
						unmapPartition(entry);
						return;
					}
				}
			}
					
					
				// Map another partition if this node has room for it, otherwise take up a wedged one.
					
				if (numbers[TOTAL] < desiredMaxTotal)
				{
					int partitionId = findMappable(current);
					if (partitionId > 0)
					{
						mapPartition(partitionId);
						return;
					}
				}
				else
				{
					// At or above its maximum, this node takes a free slot only if no other active
					// node is below the maximum.
					int partitionId = findWedgedPartition(current, activeNodes, desiredMaxTotal);
					if (partitionId > 0)
					{
						mapPartition(partitionId);
						return;
					}
				}
		
			}	
		}
		


		private int findWedgedPartition(PartitionEntry[][] current, Set<Integer> activeNodes, int desiredMaxTotal)
		{
			// Counts are taken over PRIMARY and BACKUP slots of all nodes.
			int[] counts = getMappingCounts(current);
			
			for (int partitionId = 1; partitionId <= 4; ++partitionId)
			{
				if (localMappingOf(current, partitionId) == null)
				{
					for (int backupId = 0; backupId <= 1; ++backupId)
					{
						PartitionEntry entry = current[partitionId][backupId];
						if (entry == null)
						{
							PartitionEntry other = current[partitionId][1 -backupId];
							if (other != null && other.currentMode != SpaceMode.NONE)
							{
								// Only take the free slot if no other active node has room for it.
								boolean foundNodeThatCanMap = false;
								for (int nodeId : activeNodes)
								{
									if (nodeId != manager.clusterNodeId && nodeId != other.getNodeId())
									{
										if (counts[nodeId] < desiredMaxTotal)
										{
											// This node can still map the partition.
											foundNodeThatCanMap = true;
											break;
										}
									}
								}
								if (!foundNodeThatCanMap)
								{
									return partitionId;
								}
							}
						}
					}
				}
			}
			// -1 means none found. The caller only acts on positive values.
			return - 1;
		}

		private void handleRecoveryMode(PartitionEntry[][] current) throws Exception
		{
			logger.debug("Entering recovery mode");

			// Mark all local partitions as inactive.
			for (GigaSpacesPartition partition : partitions)
			{
				if (partition != null)
				{
					// Local partitions are marked inactive until the admin view reports their
					// modes again.
					partition.spaceMode = SpaceMode.NONE;
				}
			}

			int lowestId = getLowestActiveClusterNodeId(current);
			// Rerun the startup sequence until all partitions are mapped.
			if (lowestId == 0)
			{
				logger.debug("Reinitializing");

				// This loop has no pause and no limit, and it returns only once all four
				// partitions show an active slot.
				while (true)
				{
					current = getCurrentPartitionEntries();
					if (isAllPartitionsMapped(current))
					{
						break;
					}
					doPrimaryStartupSequence(current);
					current = getCurrentPartitionEntries();
					if (isAllPartitionsMapped(current))
					{
						break;
					}
					doSecondaryStartupSequence(current);
				}

				// Leave recovery mode and clear this node's pending partition commands.
				isRecoveryMode = false;
				// The flag is cleared before the command cleanup, so announcements resume on the
				// next check.
				reinitialize();
				return;
			}

			if (lowestId == manager.clusterNodeId)
			{
				logger.debug("Remapping unmapped partitions");

				for (int partitionId = 1; partitionId <= 4; ++partitionId)
				{
					// Redundant here, but need to be careful in case other Nodes map something too.
					current = getCurrentPartitionEntries();
					if (!isPartitionMapped(current, partitionId))
					{
						// Maps slot 0 directly, without taking the partition lock.
						mapPartition(partitionId, 0);
					}
				}

				// Leave recovery mode and clear this node's pending partition commands.
				isRecoveryMode = false;
				reinitialize();
			}
		}

		/**
		 * Called at the end of recovery; deletes this node's queued partition commands. 
		 */
		protected void reinitialize()
		{
			MuleClusterCommand template = new MuleClusterCommand();
			template.setNodeId(manager.clusterNodeId);
			template.setPartitionCommand(true);
			// Clears every partition command of this node, including any lock entries still held.
			commandProxy.clear(template);
		}
	}

	protected void updatePartitionModes(PartitionEntry[][] entries)
	{
		for (int partitionId = 1; partitionId <= 4; ++partitionId)
		{
			for (int backupId = 0; backupId <= 1; ++backupId)
			{
				PartitionEntry entry = entries[partitionId][backupId];
				if (entry != null)
				{
					if (entry.getNodeId() == manager.clusterNodeId)
					{
						// A local entry with no local partition object is only logged, and nothing
						// is mapped for it.
						if (partitions[partitionId] == null)
						{
							logger.warn("Saw partition entry for unmapped partition " + partitionId);

							logger.warn(lf + "Current Partition entries: " + lf + getPartitionEntriesString(entries));
							logger.warn(lf + "Current Mapped partitions for node: " + manager.clusterNodeId + lf + getPartitionsString());
						}
						else
						{
							partitions[partitionId].spaceMode = entry.getCurrentMode();
						}
					}
				}
			}
		}
	}

	private String getPartitionsString()
	{
		StringBuilder builder = new StringBuilder();
		for (GigaSpacesPartition partition : partitions)
		{
			if (partition != null)
			{
				builder.append(partition.toString()).append(lf);
			}
		}
		return builder.toString();
	}

	private String getPartitionEntriesString(PartitionEntry[][] entries)
	{
		StringBuilder builder = new StringBuilder();
		for (int partitionId = 1; partitionId <= 4; ++partitionId)
		{
			for (int backupId = 0; backupId <= 1; ++backupId)
			{
				if (entries[partitionId][backupId] != null)
				{
					builder.append(entries[partitionId][backupId].toString()).append(lf);
				}
			}
		}
		return builder.toString();
	}

	private abstract class RunnableWithReturn
	{
		private volatile Object returnValue;
		private volatile Exception exception;
		
		public Object getReturnValue()
		{
			return returnValue;
		}

		public Exception getException()
		{
			return exception;
		}
		
		public Object getReturn()
		{
			// A thrown exception takes precedence over any return value.
			return exception == null ? returnValue : exception;
		}

		public void run()
		{
			try
			{
				returnValue = doRun();
			}
			catch (Exception e)
			{
				exception = e;
			}
		}
		
		public abstract Object doRun() throws Exception;
	}
	

}
