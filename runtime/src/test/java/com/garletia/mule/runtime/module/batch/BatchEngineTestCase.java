package com.garletia.mule.runtime.module.batch;

import static com.garletia.mule.runtime.module.boot.license.interrupt.TestingModeInterrupter.TESTING_MODE_PROPERTY_NAME;
import static com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstanceStatus.SUCCESSFUL;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.not;

import com.garletia.mule.runtime.module.batch.example.BatchEngineExample;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.tck.junit4.rule.SystemProperty;

/**
 * Scheduling of instances, history expiration, the instance store across a restart and the graceful stop of
 * the engine.
 */
public class BatchEngineTestCase {

  @Rule
  public TemporaryFolder workingDirectory = new TemporaryFolder();

  /** The jobs are built through the batch definitions, whose provider checks the license: the code's testing mode. */
  @Rule
  public SystemProperty testingMode = new SystemProperty(TESTING_MODE_PROPERTY_NAME, "true");

  @Test
  public void orderedSequentialRunsOneInstanceAfterTheOtherAndRoundRobinInterleavesThem() throws Exception {
    List<String> grouped = new ArrayList<>();
    // The order ORDERED_SEQUENTIAL must give: A1 to A6, then B1 to B6, then C1 to C6.
    for (String instance : new String[] {"A", "B", "C"}) {
      for (int i = 1; i <= 6; i++) {
        grouped.add(instance + i);
      }
    }

    // A fresh folder per run keeps the two runs' instance stores apart.
    List<String> sequential = BatchEngineExample.scheduling(workingDirectory.newFolder(), "ORDERED_SEQUENTIAL");
    assertThat(sequential, is(grouped));

    List<String> roundRobin = BatchEngineExample.scheduling(workingDirectory.newFolder(), "ROUND_ROBIN");
    // Round robin handles the same 18 records, but not grouped by instance.
    assertThat(roundRobin, containsInAnyOrder(grouped.toArray()));
    assertThat(roundRobin, is(not(grouped)));
  }

  @Test
  public void finishedInstanceExpiresFromTheHistory() throws Exception {
    boolean[] stored = BatchEngineExample.historyExpiration(workingDirectory.getRoot());

    // The first value is read just after the instance finished, the second two seconds later, past
    // the one-second expiration.
    assertThat(stored[0], is(true));
    assertThat(stored[1], is(false));
  }

  @Test
  public void instanceStoreKeepsInstancesAcrossARestart() throws Exception {
    assertThat(BatchEngineExample.historyAfterRestart(workingDirectory.getRoot()), is(SUCCESSFUL));
  }

  @Test
  public void gracefulStopLetsTheRunningInstanceFinish() throws Exception {
    Object[] outcome = BatchEngineExample.gracefulStop(workingDirectory.getRoot());

    assertThat(outcome[0], is(SUCCESSFUL));
    // All 20 records were handled before the stop returned.
    assertThat(outcome[1], is(20));
  }
}
