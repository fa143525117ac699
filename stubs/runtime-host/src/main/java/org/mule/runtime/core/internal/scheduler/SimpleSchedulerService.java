// Stand-in for the runtime host's SimpleSchedulerService: the scheduler service.
package org.mule.runtime.core.internal.scheduler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerConfig;
import org.mule.runtime.api.scheduler.SchedulerService;
/** Each scheduler is its own pool of daemon threads, as wide as the config's max concurrent tasks (default 8). */
public class SimpleSchedulerService implements SchedulerService {
  private final List<Scheduler> schedulers = new CopyOnWriteArrayList<>();
  public Scheduler ioScheduler(SchedulerConfig config) { return create(config, "io"); }
  /**
   * Always false here, even on cpuIntensiveScheduler threads. The runtime's service answers true
   * on its CPU-work threads.
   */
  public boolean isCurrentThreadForCpuWork() { return false; }
  public Scheduler cpuIntensiveScheduler() { return create(SchedulerConfig.config(), "cpuIntensive"); }
  public Scheduler customScheduler(SchedulerConfig config) { return create(config, "custom"); }
  public List<Scheduler> getSchedulers() { return schedulers; }
  public void stop() { schedulers.forEach(Scheduler::stop); }
  private Scheduler create(SchedulerConfig config, String kind) {
    Integer max = config.getMaxConcurrentTasks();
    String name = config.getSchedulerName() == null ? kind : config.getSchedulerName();
    PoolScheduler s = new PoolScheduler(max == null || max <= 0 ? 8 : max, name);
    schedulers.add(s);
    return s;
  }
  private final class PoolScheduler extends ScheduledThreadPoolExecutor implements Scheduler {
    private final String name;
    PoolScheduler(int size, String name) {
      super(size, daemonThreads(name));
      this.name = name;
      setRemoveOnCancelPolicy(true);
    }
    public void stop() {
      shutdown();
      try {
        if (!awaitTermination(5, TimeUnit.SECONDS)) { shutdownNow(); }
      } catch (InterruptedException e) {
        shutdownNow();
        Thread.currentThread().interrupt();
      }
      schedulers.remove(this);
    }
    public String getName() { return name; }
  }
  private static ThreadFactory daemonThreads(String name) {
    AtomicInteger count = new AtomicInteger();
    return r -> { Thread t = new Thread(r, "[" + name + "]." + count.incrementAndGet()); t.setDaemon(true); return t; };
  }
}
