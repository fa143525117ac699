// Stand-in for the runtime host's statistics of a flow (no members called).
package org.mule.runtime.core.api.management.stats;

public interface FlowConstructStatistics {
}
