package com.garletia.mule.runtime.module.batch;

import static com.garletia.mule.runtime.module.boot.license.interrupt.TestingModeInterrupter.TESTING_MODE_PROPERTY_NAME;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsInAnyOrder;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.lessThanOrEqualTo;

import com.garletia.mule.runtime.module.batch.example.BatchAggregatorExample;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.tck.junit4.rule.SystemProperty;

/**
 * A fixed-size aggregator gets the records in groups of its size, a streaming one gets one iterator over all
 * of them; every record is processed once.
 */
public class BatchAggregatorTestCase {

  @Rule
  public TemporaryFolder workingDirectory = new TemporaryFolder();

  /** The jobs are built through the batch definitions, whose provider checks the license: the code's testing mode. */
  @Rule
  public SystemProperty testingMode = new SystemProperty(TESTING_MODE_PROPERTY_NAME, "true");

  @Test
  public void fixedAndStreamingAggregatorsSeeEveryRecordOnce() throws Exception {
    // 23 is not a multiple of the group size 4, so the last group is partial: 4 × 5 + 3 = 23.
    BatchAggregatorExample.Outcome outcome = BatchAggregatorExample.run(workingDirectory.getRoot(), 23);

    // five full groups of 4 and the 3 left when the step has received all records
    assertThat(outcome.fixedGroups.size(), is(6));
    assertThat(outcome.fixedGroups, everyItem(lessThanOrEqualTo(4)));
    // The group sizes add up to the record count, so no record is given to the fixed aggregator
    // twice or skipped.
    assertThat(outcome.fixedGroups.stream().mapToInt(Integer::intValue).sum(), is(23));

    List<Object> streamed = new ArrayList<>();
    // The iterator gives TypedValue wrappers; their values are compared with the plain record
    // numbers.
    outcome.streamed.forEach(v -> streamed.add(((TypedValue<?>) v).getValue()));
    Integer[] expected = new Integer[23];
    for (int i = 0; i < 23; i++) {
      expected[i] = i + 1;
    }
    // Each of 1 to 23 exactly once; the order is not checked.
    assertThat(streamed, containsInAnyOrder((Object[]) expected));

    assertThat(outcome.result.getProcessedRecords(), is(23L));
    assertThat(outcome.result.getSuccessfulRecords(), is(23L));
  }
}
