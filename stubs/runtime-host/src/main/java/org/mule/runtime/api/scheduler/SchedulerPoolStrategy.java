// Stand-in for the runtime host type org.mule.runtime.api.scheduler.SchedulerPoolStrategy: called members only.
package org.mule.runtime.api.scheduler;

public enum SchedulerPoolStrategy { UBER, DEDICATED }
