/*
 * Logs, at debug level, which Hazelcast partitions the local member owns after migrations.
 * Migration callbacks trigger logPartitionState, which collects the partition ids owned locally
 * and compares them with the set from the previous check. It then either reports that nothing
 * changed or prints the ids as compressed ranges. lastPartitionStatus is the only mutable state
 * carried from one callback to the next.
 */
package com.garletia.mule.runtime.module.cluster.internal;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.partition.MigrationListener;
import com.hazelcast.partition.MigrationState;
import com.hazelcast.partition.Partition;
import com.hazelcast.partition.ReplicaMigrationEvent;

import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HazelcastPartitionLogger implements MigrationListener {

  private static final Logger LOGGER = LoggerFactory.getLogger(HazelcastPartitionLogger.class);

  private final HazelcastInstance hazelcastInstance;
  /**
   * Partition ids owned locally at the last check. It stays null until the first check, so that
   * check always prints the full list.
   */
  private Set<Integer> lastPartitionStatus;

  public HazelcastPartitionLogger(HazelcastInstance hazelcastInstance) {
    this.hazelcastInstance = hazelcastInstance;
  }

  /**
   * Does nothing while the instance is not running. Any exception raised while reading partitions
   * is logged only at debug, so it never propagates into Hazelcast's migration callback.
   */
  private void logPartitionState() {
    try {
      if (hazelcastInstance.getLifecycleService().isRunning()) {
        final Set<Integer> ourPartitions = getPartitionStatus();
        if (lastPartitionStatus != null && lastPartitionStatus.equals(ourPartitions)) {
          logNoPartitionChange();
        } else {
          logPartitionStatus(ourPartitions);
        }
        // Stored after both branches, so the next call compares against the latest state.
        lastPartitionStatus = ourPartitions;
      }
    } catch (Exception ex) {
      LOGGER.debug("Exception analyzing partitions", ex);
    }
  }

  private void logNoPartitionChange() {
    LOGGER.debug("No partition change for this node");
  }

  private Set<Integer> getPartitionStatus() {
    Set<Partition> partitions = hazelcastInstance.getPartitionService().getPartitions();
    // A TreeSet keeps the ids ascending, which logPartitionStatus relies on to find consecutive
    // runs.
    final Set<Integer> ourPartitions = new TreeSet<>();
    for (Partition p : partitions) {
      // Partitions that have no owner yet are skipped.
      if (p.getOwner() != null && p.getOwner().localMember()) {
        ourPartitions.add(p.getPartitionId());
      }
    }
    return ourPartitions;
  }

  /**
   * Walks the sorted ids, extending a run while each id is one more than the previous one and
   * writing it out otherwise. For {0,1,2,5,7,8} it logs "0-2,5,7-8" with Total 6.
   */
  private void logPartitionStatus(Set<Integer> ourPartitions) {
    StringBuilder partitionsString = new StringBuilder();
    int start = -1;
    int current = -1;
    for (int i : ourPartitions) {
      if (start < 0) {
        start = i;
        current = i;
      } else if (i == current + 1) {
        current = i;
      } else {
        appendSegment(partitionsString, start, current);
        start = i;
        current = i;
      }
    }

    // For an empty set, start stays -1, so nothing is appended and an empty list is logged with
    // Total 0.
    if (start >= 0) {
      appendSegment(partitionsString, start, current);
    }

    String partitionsStr = partitionsString.toString();
    LOGGER.debug("Current cluster partitions are: {} Total: {}", partitionsStr, ourPartitions.size());
  }

  /**
   * A run of one id prints just that id, and every segment after the first is preceded by a comma.
   */
  private void appendSegment(StringBuilder partitionsString, int start, int current) {
    if (partitionsString.length() > 0) {
      partitionsString.append(",");
    }
    partitionsString.append(start);
    if (current > start) {
      partitionsString.append("-");
      partitionsString.append(current);
    }
  }

  @Override
  public void migrationStarted(MigrationState state) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Partition migration started");
    }
  }

  @Override
  public void migrationFinished(MigrationState state) {
    // Partition state is computed only when debug is enabled, since its output would otherwise be
    // discarded.
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Migration finished");
      logPartitionState();
    }
  }

  @Override
  public void replicaMigrationCompleted(ReplicaMigrationEvent replicaMigrationEvent) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Replica migration completed");
      logPartitionState();
    }
  }

  @Override
  public void replicaMigrationFailed(ReplicaMigrationEvent replicaMigrationEvent) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Replica migration failed");
    }
  }
}
