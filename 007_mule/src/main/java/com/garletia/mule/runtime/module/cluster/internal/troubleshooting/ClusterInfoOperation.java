/*
 * Writes a plain-text cluster troubleshooting report to a caller-supplied Writer. The callback
 * ignores its arguments and runs writeReport. writeReport writes a single line and stops when the
 * cluster manager has no Hazelcast instance. Otherwise it writes configuration properties and, if
 * the process-wide LocalLockRegistry is enabled, lock diagnostics. Lock diagnostics send a
 * CollectLocalLocksTask to the current members, merge and sort the holders they return, and print
 * a header and one block per holder with local thread state and live IMap lock state. A last
 * section scans for locked keys that no member reported. Member failures and Hazelcast query
 * errors are logged and skipped, so the rest of the report is still written.
 */
package com.garletia.mule.runtime.module.cluster.internal.troubleshooting;

import static java.lang.System.currentTimeMillis;
import static java.lang.System.lineSeparator;

import com.hazelcast.cluster.Member;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.IExecutorService;
import com.hazelcast.map.IMap;
import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterManager;
import com.garletia.mule.runtime.module.cluster.internal.lock.CollectLocalLocksTask;
import com.garletia.mule.runtime.module.cluster.internal.lock.LocalLockRegistry;
import com.garletia.mule.runtime.module.cluster.internal.lock.LockHolderInfo;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.mule.runtime.module.troubleshooting.api.ArgumentDefinition;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperation;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationCallback;
import org.mule.runtime.module.troubleshooting.api.TroubleshootingOperationDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runtime (clustering) troubleshooting operation that reports the cluster configuration of
 * the local node and, when enabled, every distributed lock currently held across the cluster.
 * <p>
 * Each {@link LockHolderInfo} carries the acquiring thread's name/id, the owning node,
 * acquisition epoch-millis, and, when captured, the stack trace at acquisition time. The output
 * shows the <strong>Node UUID</strong> for each holder so operators can map a Hazelcast IMap lock
 * back to the cluster member that owns it.
 * <p>
 * The diagnostics data is collected as a list of {@link LockHolderInfo} via a
 * {@link CollectLocalLocksTask} executed across every member using a
 * {@link IExecutorService Hazelcast executor}.
 */
public class ClusterInfoOperation implements TroubleshootingOperation {

    /**
     * Passed into DEFINITION together with the description, and names this operation in the
     * troubleshooting framework.
     */
    public static final String CLUSTER_INFO_OPERATION_NAME = "clusterInfo";
    public static final String CLUSTER_INFO_OPERATION_DESCRIPTION =
            "Reports the cluster configuration of the local node and, when lock diagnostics are "
                    + "enabled, the Hazelcast distributed locks currently held in the cluster";

    /**
     * Logs at warn when a member fails or times out during collection, and at debug when an IMap
     * query or scan fails.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ClusterInfoOperation.class);
    /** Per-member deadline for collecting Hazelcast locks. */
    private static final long PER_MEMBER_TIMEOUT_SECONDS = 5L;

    /**
     * Declares zero arguments, which matches the callback ignoring whatever arguments it receives.
     */
    private static final TroubleshootingOperationDefinition DEFINITION =
            TroubleshootingOperationDefinition.of(CLUSTER_INFO_OPERATION_NAME,
                                                  CLUSTER_INFO_OPERATION_DESCRIPTION,
                                                  new ArgumentDefinition[0]);

    /**
     * Source of both the Hazelcast instance and the configuration properties. It is queried on
     * every report rather than cached, so each report reflects whether the cluster is active at
     * that moment.
     */
    private final HazelcastClusterManager clusterManager;

    public ClusterInfoOperation(HazelcastClusterManager clusterManager) {
        this.clusterManager = clusterManager;
    }

    @Override
    public TroubleshootingOperationDefinition getDefinition() {
        return DEFINITION;
    }

    @Override
    public TroubleshootingOperationCallback getCallback() {
        // The lambda defers all work until the framework invokes it. Any IOException from the
        // writer propagates to that caller.
        return (arguments, writer) -> writeReport(writer);
    }

    private void writeReport(Writer writer) throws IOException {
        HazelcastInstance hz = clusterManager.getHazelcastInstance();
        // A null instance means there is no running cluster to query. Returning here keeps every
        // later method from dereferencing hz.
        if (hz == null) {
            writer.write("Cluster is not active. No cluster information available." + lineSeparator());
            return;
        }
        writeClusterConfiguration(writer);
        // Checks the registry of the local node only. When it is disabled, the report ends after
        // the configuration section.
        if (LocalLockRegistry.getInstance().isEnabled()) {
            writeLockDiagnostics(writer, hz);
        }
    }

    private void writeClusterConfiguration(Writer writer) throws IOException {
        Properties properties = clusterManager.getClusterConfigProperties();
        writer.write("Cluster configuration:" + lineSeparator());
        // writeField drops null values, so an unset property produces no line; for example, with
        // mule.clusterSize unset, no clusterSize= line appears.
        writeField(writer, "clusterId", properties.getProperty("mule.clusterId"));
        writeField(writer, "clusterNodeId", properties.getProperty("mule.clusterNodeId"));
        writeField(writer, "clusterSize", properties.getProperty("mule.clusterSize"));
        writeField(writer, "clusterSchema", properties.getProperty("mule.clusterSchema"));
        writeField(writer, "multicastEnabled", properties.getProperty("mule.cluster.multicastenabled"));
        writeField(writer, "tcpInboundPort", properties.getProperty("mule.cluster.tcpinboundport"));
        writeField(writer, "nodes", properties.getProperty("mule.cluster.nodes"));
        writeField(writer, "networkInterfaces", properties.getProperty("mule.cluster.networkinterfaces"));
        writer.write(lineSeparator());
    }

    private void writeLockDiagnostics(Writer writer, HazelcastInstance hz) throws IOException {
        Member local = hz.getCluster().getLocalMember();
        // Copying into a new set fixes the membership once, so the submission targets and the
        // total shown in the header come from the same snapshot.
        Set<Member> members = new HashSet<>(hz.getCluster().getMembers());
        Map<Member, Collection<LockHolderInfo>> perMember = collectFromMembers(hz, members);

        List<LockHolderInfo> allHolders = new ArrayList<>();
        perMember.values().forEach(allHolders::addAll);
        // Sorting by lockId and then by acquisition time groups entries for the same lock
        // together, oldest first. The printed indexes are positions in this merged order, not per
        // member.
        allHolders.sort(Comparator.comparing(LockHolderInfo::getLockId)
                .thenComparingLong(LockHolderInfo::getAcquiredAtEpochMillis));

        // perMember holds only members that answered in time without error, so with three members
        // and one timeout the header shows "2 / 3".
        writeLockDiagnosticsHeader(writer, local, members.size(), perMember.size());
        writeHolders(writer, allHolders, hz, local);
        // Orphan detection receives the merged list, so a lock reported by any member is excluded
        // from the orphan list.
        writeOrphans(writer, allHolders);
    }

    /**
     * Collects locks from every member by submitting a {@link CollectLocalLocksTask} to each one via
     * a Hazelcast {@link IExecutorService}. Each invocation result is collected separately so that
     * a single failing (or timed-out) member does not abort the report for the rest.
     */
    private Map<Member, Collection<LockHolderInfo>> collectFromMembers(HazelcastInstance hz,
                                                                        Set<Member> members) {
        // Hazelcast returns the executor registered under this name, creating it on first use, so
        // repeated reports reuse the same executor.
        IExecutorService executor = hz.getExecutorService("mule.cluster.locks.diagnostics");
        Map<Member, Future<ArrayList<LockHolderInfo>>> futures =
                executor.submitToMembers(new CollectLocalLocksTask(), members);
        Map<Member, Collection<LockHolderInfo>> result = new LinkedHashMap<>(futures.size());
        for (Map.Entry<Member, Future<ArrayList<LockHolderInfo>>> e : futures.entrySet()) {
            try {
                // Futures are awaited one after another, each for up to five seconds, so with four
                // unresponsive members the report can stall for about twenty seconds.
                result.put(e.getKey(), e.getValue().get(PER_MEMBER_TIMEOUT_SECONDS, TimeUnit.SECONDS));
            } catch (TimeoutException te) {
                LOGGER.warn("Timed out collecting lock diagnostics from member {}", e.getKey().getUuid());
                // The future is cancelled with interruption and the member is left out of result,
                // which lowers the reporting count.
                e.getValue().cancel(true);
            } catch (Exception ex) {
                // Any other failure also just omits this member, so one bad node cannot stop the
                // others from being reported.
                LOGGER.warn("Failed to collect lock diagnostics from member {}", e.getKey().getUuid(), ex);
            }
        }
        return result;
    }

    private void writeLockDiagnosticsHeader(Writer writer, Member local, int totalMembers,
                                             int reporting) throws IOException {
        writer.write("Lock diagnostics:" + lineSeparator());
        writer.write("  Local member:      " + local.getUuid()
                + " (" + local.getSocketAddress().getAddress().getHostAddress()
                + ":" + local.getSocketAddress().getPort() + ")" + lineSeparator());
        writer.write("  Members reporting: " + reporting + " / " + totalMembers + lineSeparator());
        // Whether this note appears depends on the local registry's stack configuration, not on
        // what remote members capture.
        if (LocalLockRegistry.getInstance().isEmptyStackConfiguration()) {
            writer.write("  Note: acquisition stack traces are not being captured. To enable, "
                    + "start each node with -D" + "mule.cluster.lock.diagnostics.stackDepth" + "=<N> "
                    + "(e.g. 6)." + lineSeparator());
        }
        writer.write(lineSeparator());
    }

    private void writeHolders(Writer writer, List<LockHolderInfo> holders, HazelcastInstance hz,
                               Member local) throws IOException {
        // The count covers holders from every reporting member, after merging.
        writer.write("  Held locks (" + holders.size() + "):" + lineSeparator());
        if (holders.isEmpty()) {
            writer.write("    (none reported by any member)" + lineSeparator());
            writer.write(lineSeparator());
            return;
        }
        // Indexes start at 1 and run across the whole sorted list.
        int idx = 1;
        for (LockHolderInfo h : holders) {
            writeHolder(writer, idx++, h, hz, local);
        }
        writer.write(lineSeparator());
    }

    private void writeHolder(Writer writer, int idx, LockHolderInfo h, HazelcastInstance hz,
                             Member local) throws IOException {
        // The holder is treated as local when its recorded node UUID string equals this member's
        // UUID. Only then can its thread be inspected through this JVM's ThreadMXBean.
        boolean isLocal = local.getUuid().toString().equals(h.getNodeUuid());
        writer.write("  [" + idx + "] lockId: " + h.getLockId() + lineSeparator());
        writer.write("      holder.nodeId:       " + h.getNodeUuid()
                + " (" + (isLocal ? "LOCAL" : "REMOTE") + ")"
                + " (" + h.getNodeAddress() + ")" + lineSeparator());
        writer.write("      holder.thread:       \"" + h.getThreadName() + "\"" + lineSeparator());
        writer.write("      holder.threadId:     " + h.getThreadId() + lineSeparator());
        writer.write("      holder.threadState:  "
                + (isLocal ? localThreadState(h.getThreadId()) : "n/a (remote node)") + lineSeparator());
        writer.write("      holder.acquiredAt:   "
                + DateTimeFormatter.ISO_DATE_TIME.format(Instant.ofEpochMilli(h.getAcquiredAtEpochMillis())
                .atZone(ZoneId.systemDefault())) + lineSeparator());
        writer.write("      holder.heldFor:      "
                + DurationFormatUtils.formatDuration(Math.max(0L, currentTimeMillis() - h.getAcquiredAtEpochMillis()),
                                                     "HH:mm:ss.SSS") + lineSeparator());
        // The caller class and stack frames are printed only when a non-empty stack was captured
        // at acquisition.
        if (h.getAcquireStack() != null && h.getAcquireStack().length > 0) {
            writer.write("      holder.callerClass:  " + h.getCallerClass() + lineSeparator());
            writer.write("      holder.acquireStack:" + lineSeparator());
            for (String frame : h.getAcquireStack()) {
                writer.write("        " + "at " + frame + lineSeparator());
            }
        }

        // The live Hazelcast state is appended last, after the registry data for the holder.
        writeHazelcastLockState(writer, hz, h);
    }

    /**
     * Best-effort query of the Hazelcast lock state of the holder's lockId in its IMap.
     * Holders without a map name are skipped; query failures are reported as unavailable.
     */
    private void writeHazelcastLockState(Writer writer, HazelcastInstance hz, LockHolderInfo h)
            throws IOException {
        String mapName = h.getMapName();
        // Without a map name there is no IMap to query, so no line is written.
        if (mapName == null) {
            return;
        }
        try {
            IMap<Object, Object> imap = hz.getMap(mapName);
            // This is a live query made when the report is written. It can disagree with the
            // registry snapshot if the lock was released or taken after collection.
            writer.write("      hz.isLocked:         " + imap.isLocked(h.getLockId()) + lineSeparator());
        } catch (Exception ex) {
            LOGGER.debug("Could not query Hazelcast lock state for lockId {}", h.getLockId(), ex);
            // The failure is shown inline by exception class name only; the full stack goes to the
            // debug log.
            writer.write("      hz.state:            unavailable (" + ex.getClass().getSimpleName() + ")" + lineSeparator());
        }
    }

    /**
     * An "orphan" lock is one that appears held in Hazelcast but is missing from the
     * diagnostics registry on every member — in other words, nobody in the cluster can
     * attribute it back to a node. We report these so operators can see inconsistencies
     * (e.g. a crashed node whose registry entries have vanished but whose IMap entries remain).
     */
    private void writeOrphans(Writer writer, List<LockHolderInfo> reportedHolders) throws IOException {
        // Only maps with at least one reported holder are scanned; within each, locally owned
        // keys that are locked but not reported by any member are listed.
        Map<String, Set<String>> reportedByMap = new HashMap<>();
        // Holders without a map name cannot be matched against an IMap, so they are left out of
        // the scan.
        for (LockHolderInfo h : reportedHolders) {
            if (h.getMapName() == null) {
                continue;
            }
            reportedByMap.computeIfAbsent(h.getMapName(), k -> new HashSet<>()).add(h.getLockId());
        }
        HazelcastInstance hz = clusterManager.getHazelcastInstance();
        List<String> orphans = new ArrayList<>();
        for (Map.Entry<String, Set<String>> e : reportedByMap.entrySet()) {
            try {
                IMap<Object, Object> imap = hz.getMap(e.getKey());
                for (Object key : imap.localKeySet()) {
                    String keyStr = key.toString();
                    // A key is listed only when it is locked and absent from the reported set for
                    // its map. For example, with reported {"a"} and locked local keys "a" and "b",
                    // the result is "map::b".
                    if (imap.isLocked(keyStr) && !e.getValue().contains(keyStr)) {
                        orphans.add(e.getKey() + "::" + keyStr);
                    }
                }
            } catch (Exception ex) {
                // A failure on one map skips only that map, so the orphan count can be lower than
                // the true number.
                LOGGER.debug("Could not scan IMap {} for orphan locks", e.getKey(), ex);
            }
        }
        writer.write("  Orphan / unattributed locks (" + orphans.size() + "):" + lineSeparator());
        if (orphans.isEmpty()) {
            writer.write("    (none detected)" + lineSeparator());
            // When there are no orphans, the method returns without the trailing blank line that
            // the other sections write.
            return;
        }
        for (String o : orphans) {
            writer.write("  [*] " + o + lineSeparator());
            writer.write("      holder.nodeId:       UNKNOWN (no registry entry on any reporting member)" + lineSeparator());
            writer.write("      Note: a Hazelcast IMap entry lock is held but no per-node registry has it." + lineSeparator());
            writer.write("            Likely the holding node crashed before unlocking, or the lock was acquired" + lineSeparator());
            writer.write("            by a runtime that pre-dates this diagnostics feature." + lineSeparator());
        }
    }

    /**
     * Accepts any Object and writes it with its string form, but only when it is non-null.
     */
    private static void writeField(Writer writer, String name, Object value) throws IOException {
        if (value != null) {
            writer.write("  " + name + "=" + value + lineSeparator());
        }
    }

    private static String localThreadState(long threadId) {
        try {
            ThreadMXBean mx = ManagementFactory.getThreadMXBean();
            ThreadInfo info = mx.getThreadInfo(threadId);
            // ThreadMXBean returns null for a thread id that is not alive or does not exist, and
            // this is reported as text instead of failing.
            if (info == null) {
                return "n/a (thread no longer alive)";
            }
            return info.getThreadState().name();
        } catch (Exception ex) {
            // Exceptions, for example IllegalArgumentException for a non-positive id, become n/a
            // text so that one holder cannot abort the report.
            return "n/a (" + ex.getClass().getSimpleName() + ")";
        }
    }
}
