// Stand-in for the runtime host's scheduler config: called members only.
package org.mule.runtime.api.scheduler;

public class SchedulerConfig {

  public static SchedulerConfig config() {
    return new SchedulerConfig();
  }
}
