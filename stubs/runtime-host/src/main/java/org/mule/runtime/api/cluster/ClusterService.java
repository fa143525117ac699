// Stand-in for the runtime host's cluster service: tells whether this node is the primary one.
package org.mule.runtime.api.cluster;

public interface ClusterService {

  boolean isPrimaryPollingInstance();
}
