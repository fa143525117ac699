/*
 * Runs two batch flows defined in the error-handling XML config, waits for each job to end, and
 * passes only if a message reaches the "out" queue within five seconds. A static helper builds a
 * mocked input stream whose reads all fail.
 */
package com.garletia.mule.test.batch;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.IsNull.notNullValue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import io.qameta.allure.Issue;

import jakarta.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mule.tests.api.TestQueueManager;

public class BatchErrorHandlingTestCase extends AbstractBatchTestCase {

  /**
   * Initialised with none(), so no exception is expected unless a test sets one, and neither test
   * here does.
   */
  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  @Inject
  private TestQueueManager queueManager;

  @Override
  protected String getConfigFile() {
    return "batch-error-handling-config.xml";
  }

  @Test
  public void raiseErrorOnRecordGetsSerializedSuccessfully() throws Exception {
    flowRunner("raiseErrorBatchFlow").run();

    awaitJobTermination();

    // Only the arrival of some message is asserted; its content is not checked.
    assertThat(queueManager.read("out", 5000, MILLISECONDS), notNullValue());
  }

  @Issue("W-15808825")
  @Test
  public void moduleExceptionOnRecordGetsSerializedSuccessfully() throws Exception {
    flowRunner("moduleExceptionBatchFlow")
        .withPayload(Arrays.asList(0, 1, 2))
        .run();

    awaitJobTermination();

    assertThat(queueManager.read("out", 5000, MILLISECONDS), notNullValue());
  }

  /**
   * All three read overloads throw IllegalStateException("expected"), so a consumer fails on its
   * first read; other methods keep Mockito's default stub answers.
   */
  public static InputStream createFailingInputStream() throws IOException {
    InputStream is = mock(InputStream.class);
    doThrow(new IllegalStateException("expected")).when(is).read();
    doThrow(new IllegalStateException("expected")).when(is).read((byte[]) any());
    doThrow(new IllegalStateException("expected")).when(is).read((byte[]) any(), anyInt(), anyInt());
    return is;
  }

}
