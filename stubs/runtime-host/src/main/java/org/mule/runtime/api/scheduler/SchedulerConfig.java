// Stand-in for the host's SchedulerConfig: name and maximum of concurrent tasks.
package org.mule.runtime.api.scheduler;

import java.util.Optional;

public class SchedulerConfig {

  private String name;
  private Integer maxConcurrentTasks;

  public static SchedulerConfig config() {
    return new SchedulerConfig();
  }

  public SchedulerConfig withName(String name) {
    this.name = name;
    return this;
  }

  public SchedulerConfig withMaxConcurrentTasks(int maxConcurrentTasks) {
    this.maxConcurrentTasks = maxConcurrentTasks;
    return this;
  }

  public Optional<String> getSchedulerName() {
    return Optional.ofNullable(name);
  }

  public Optional<Integer> getMaxConcurrentTasks() {
    return Optional.ofNullable(maxConcurrentTasks);
  }
}
