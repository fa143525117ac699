/*
 * Logs, at debug level, which Hazelcast partitions the local member owns after each completed
 * partition migration. On a completed event it checks that the instance is still running and
 * collects the locally owned partition ids into a sorted set. It compares that set with the
 * snapshot kept from the previous check. It then logs either a short "no change" line or the ids
 * folded into ranges. The snapshot in lastPartitionStatus is the only state shared between events.
 */
package com.garletia.mule.cluster.hazelcast;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.MigrationEvent;
import com.hazelcast.core.MigrationListener;
import com.hazelcast.core.Partition;

import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HazelcastPartitionLogger implements MigrationListener {

    private final static Log logger = LogFactory.getLog(HazelcastManager.class);

    private HazelcastInstance hazelcastInstance;
    /**
     * Stays null until the first successful check, so the first completed migration always logs
     * the full partition list.
     */
    private Set<Integer> lastPartitionStatus;


    public HazelcastPartitionLogger(HazelcastInstance hazelcastInstance) {
        this.hazelcastInstance = hazelcastInstance;
    }

    /**
     * Any exception, including one thrown while reading partitions from a node that is shutting
     * down, is swallowed and only logged at debug level, so the listener never disturbs migration
     * handling.
     */
    private void logPartitionState() {
        try {
            // check if we are active. If so, look at cluster partitions for debug diagnostics
            if (hazelcastInstance.getLifecycleService().isRunning()) {
                // get this node's partitions

                // TreeSet is sorted
                Set<Integer> ourPartitions = getPartitionStatus();

                // if our partitions are the same as before, just say we are still OK
                if (lastPartitionStatus != null
                        && lastPartitionStatus.equals(ourPartitions)) {
                    // Reached only when the set equals the previous snapshot element by element,
                    // which is reliable because both sets are built from sorted partition ids.
                    logNoPartitionChange();
                } else {
                    logPartitionStatus(ourPartitions);
                }
                // update common tracker
                lastPartitionStatus = ourPartitions;
            }
        } catch (Exception ex) {
            // don't want to hose anything here, also at debug so only in Debug logging
            logger.debug("Exception analyzing partitions", ex);
        }
    }

    private void logNoPartitionChange() {
        logger.debug("No partition change for this node");
    }

    /**
     * Partitions with no owner yet, which happens during startup or migration, are skipped rather
     * than counted. The TreeSet keeps the ids in ascending order, which the range folding in
     * logPartitionStatus depends on.
     */
    private Set<Integer> getPartitionStatus() {
        Set<Partition> partitions = hazelcastInstance.getPartitionService().getPartitions();
        Set<Integer> ourPartitions = new TreeSet<Integer>();
        for (Partition p : partitions) {
            if (p.getOwner() != null && p.getOwner().localMember()) {
                ourPartitions.add(p.getPartitionId());
            }
        }
        return ourPartitions;
    }

    /**
     * Folds consecutive ids into ranges. For {1,2,3,5,7,8}: start=current=1, then 2 and 3 extend
     * current, 5 breaks the run and appends "1-3", 7 appends "5", and the final flush appends
     * "7-8", giving "1-3,5,7-8 Total: 6". An empty set leaves start at -1 and logs an empty list
     * with "Total: 0".
     */
    private void logPartitionStatus(Set<Integer> ourPartitions) {
        // follow block elision for ranges while iterating through sorted set for logging

        StringBuilder partitionsString = new StringBuilder();
        int start = -1;
        int current = -1;
        for (int i : ourPartitions) {
            if (start < 0) {
                start = i;
                current = i;
            } else {
                if (i == current + 1) {
                    current = i;
                } else {
                    appendSegment(partitionsString, start, current);
                    start = i;
                    current = i;
                }
            }
        }
        // Flushes the last open run, which the loop never appends itself; the guard skips this
        // when the set was empty.
        if (start >= 0) {
            appendSegment(partitionsString, start, current);
        }

        String partitionsStr = partitionsString.toString();
        logger.debug("Current cluster partitions are: " + partitionsStr + " Total: "
                + ourPartitions.size());
    }

    /**
     * Adds a comma only between segments and writes a lone number when the run has length one.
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

    /**
     * The partition state is checked only when debug logging is on, so the snapshot is not
     * refreshed while debug is off. The next check after enabling debug compares against an older
     * state.
     */
    public void migrationCompleted(MigrationEvent migrationEvent) {
        if (logger.isDebugEnabled()) {
            logger.debug("Partition migration complete");
            logPartitionState();
        }
    }

    public void migrationFailed(MigrationEvent migrationEvent) {
        if (logger.isDebugEnabled())
            logger.debug("Partition migration failed");
    }

    public void migrationStarted(MigrationEvent migrationEvent) {
        if (logger.isDebugEnabled())
            logger.debug("Partition migration started");
    }
}
