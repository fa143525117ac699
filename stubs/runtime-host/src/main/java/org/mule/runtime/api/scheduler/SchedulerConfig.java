// Stand-in for the runtime host type org.mule.runtime.api.scheduler.SchedulerConfig: called members only.
package org.mule.runtime.api.scheduler;

public class SchedulerConfig {
  private final String name;
  private SchedulerConfig(String name) { this.name = name; }
  public static SchedulerConfig config() { return new SchedulerConfig(null); }
  public SchedulerConfig withName(String name) { return new SchedulerConfig(name); }
  public String getSchedulerName() { return name; }
}
