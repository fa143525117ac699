// Stand-in for the runtime host type org.mule.runtime.api.scheduler.SchedulerConfig: called members only.
package org.mule.runtime.api.scheduler;

public class SchedulerConfig {
  private final String name;
  private final Integer maxConcurrentTasks;
  private SchedulerConfig(String name) { this(name, null); }
  private SchedulerConfig(String name, Integer maxConcurrentTasks) { this.name = name; this.maxConcurrentTasks = maxConcurrentTasks; }
  public static SchedulerConfig config() { return new SchedulerConfig(null); }
  public SchedulerConfig withName(String name) { return new SchedulerConfig(name, maxConcurrentTasks); }
  public SchedulerConfig withMaxConcurrentTasks(int maxConcurrentTasks) { return new SchedulerConfig(name, maxConcurrentTasks); }
  public String getSchedulerName() { return name; }
  public Integer getMaxConcurrentTasks() { return maxConcurrentTasks; }
}
