/*
 * Runs cache-scope flows from a test configuration to check that synchronized caching does not tie
 * up the CPU-light thread pool. Each test gets fresh static latches and a fresh thread-name list
 * in before(). LatchedProcessor runs inside a flow and uses them to signal that it has entered,
 * then blocks. after() stops both schedulers.
 */
package com.garletia.mule.test.cache;

import static java.lang.Runtime.getRuntime;
import static java.lang.Thread.currentThread;
import static java.lang.Thread.sleep;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.mule.runtime.api.scheduler.SchedulerConfig.config;

import io.qameta.allure.Feature;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.api.exception.DefaultMuleException;
import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.scheduler.Scheduler;
import org.mule.runtime.api.scheduler.SchedulerService;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.processor.Processor;

@Feature("Cache scope")
public class NonBlockingCacheTestCase extends AbstractCacheFunctionalTestCase {

  /**
   * Static because LatchedProcessor is a nested static class with no reference to the test
   * instance, so this is how it reaches the same latches; before() replaces them for each test.
   */
  private static CountDownLatch enterLatch;
  private static CountDownLatch exitLatch;
  private static List<String> threadNames;

  @Inject
  private SchedulerService schedulerService;

  private Scheduler cpuLightScheduler;
  private Scheduler testScheduler;

  @Override
  protected String getConfigFile() {
    return "non-blocking-cache-test-config.xml";
  }

  @Before
  public void before() {
    enterLatch = new CountDownLatch(1);
    exitLatch = new CountDownLatch(1);
    threadNames = new ArrayList<>();
    cpuLightScheduler = schedulerService.cpuLightScheduler();
    // Sized to leave room for every flow that cacheSynchronizeFreesCpuLight submits: with 4
    // processors the cap is 10 tasks against the 8 flows submitted.
    testScheduler =
        schedulerService.customScheduler(config().withName("test").withMaxConcurrentTasks(2 + getRuntime().availableProcessors() * 2));
  }

  @After
  public void after() {
    testScheduler.stop();
    cpuLightScheduler.stop();
  }

  @Test
  public void synchronizedCache() throws Exception {
    flowRunner("synchronizedCache").withPayload("Test Message").run();
    flowRunner("synchronizedCache").withPayload("Test Message").run();
  }

  @Test
  public void cacheSynchronizeFreesCpuLight() throws Exception {
    testScheduler.submit(() -> flowRunner("cacheSynchronizeFreesCpuLight").withPayload("Test Message").run());
    // Waits until the first flow has reached LatchedProcessor, so the runs submitted next find it
    // already inside the cache.
    enterLatch.await();

    // Submits 2N-1 more runs, 2N in all, where N is the processor count; for N=4 that is 7 more, 8
    // in all.
    for (int i = 0; i < (2 * getRuntime().availableProcessors()) - 1; i++) {
      testScheduler.submit(() -> flowRunner("cacheSynchronizeFreesCpuLight").withPayload("Test Message").run());
    }

    // While the flows wait on the cache, a CPU-light task must still be able to run.
    sleep(2000);
    // An empty task with a 5-second limit: if no CPU-light thread picks it up in time, get throws
    // TimeoutException and the test fails.
    cpuLightScheduler.submit(() -> {
    }).get(5, SECONDS);
  }

  @Test
  public void unsynchronizedCache() throws Exception {
    flowRunner("unsynchronizedCache").withPayload("Test Message").run();
    flowRunner("unsynchronizedCache").withPayload("Test Message").run();
  }

  public static final class LatchedProcessor implements Processor {

    @Override
    public CoreEvent process(CoreEvent event) throws MuleException {
      enterLatch.countDown();
      threadNames.add(currentThread().getName());
      try {
        // Holds the flow thread until exitLatch is released; an interrupt restores the thread's
        // flag and is rethrown as a MuleException.
        exitLatch.await();
        return event;
      } catch (InterruptedException e) {
        currentThread().interrupt();
        throw new DefaultMuleException(e);
      }
    }
  }

}
