/*
 * Feeds the idempotent batch job the test payload twice in one list. It checks that the job is
 * reported as failed and that the static counter, bumped by count(), equals half the doubled
 * list's size.
 */
package com.garletia.mule.test.batch;

import java.util.List;

import org.hamcrest.Matchers;
import org.junit.Assert;
import org.junit.Test;

public class BatchIdempotentValidatorTestCase extends AbstractBatchTestCase {

  private static int count = 0;

  /**
   * Returns the payload unchanged; its only effect is the increment that the test reads.
   */
  public static Object count(Object payload) {
    count++;
    return payload;
  }

  @Override
  protected String getConfigFile() {
    return "batch-idempotent-validator-config.xml";
  }

  @Override
  protected void doSetUp() throws Exception {
    super.doSetUp();
    // The counter is static, so it is reset here before each test to keep a count from an earlier
    // test out of the comparison.
    count = 0;
  }

  @Test
  public void idemptotent() throws Exception {
    final String jobName = "idempotent";
    final List<String> payload = createTestPayload();
    payload.addAll(createTestPayload());
    doTest(jobName, payload);
    awaitJobTermination();
    Assert.assertThat(wasJobSuccessful(), Matchers.is(false));
    Assert.assertThat(count, Matchers.is(payload.size() / 2));
  }
}
