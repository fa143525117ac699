// Stand-in for the runtime host type org.mule.runtime.api.scheduler.SchedulerConfig: called members only.
package org.mule.runtime.api.scheduler;

public class SchedulerConfig {
  private final String name;
  private Integer maxConcurrentTasks;
  private SchedulerConfig(String name) { this.name = name; }
  public static SchedulerConfig config() { return new SchedulerConfig(null); }
  public SchedulerConfig withName(String name) { return new SchedulerConfig(name); }
  public String getSchedulerName() { return name; }
  public SchedulerConfig withMaxConcurrentTasks(int max) {
    SchedulerConfig c = new SchedulerConfig(name);
    c.maxConcurrentTasks = max;
    return c;
  }
  public Integer getMaxConcurrentTasks() { return maxConcurrentTasks; }
}
