// Stand-in for the runtime host's switch that tells whether this node runs the schedulers.
package org.mule.runtime.core.internal.connector;

public interface SchedulerController {

  boolean isPrimarySchedulingInstance();
}
