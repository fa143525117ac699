package com.garletia.mule.runtime.gw.deployment.keep.alive;

import static com.github.valfirst.slf4jtest.TestLoggerFactory.getTestLogger;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_ID;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_ID_2;
import static com.garletia.mule.runtime.gw.deployment.mocks.ApiPlatformMocks.KEEP_ALIVE_PAYLOAD;
import static com.garletia.mule.runtime.gw.deployment.mocks.ApiPlatformMocks.NO_KEEP_ALIVE_TAG;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.rules.RuleChain.outerRule;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static uk.org.lidalia.slf4jext.Level.WARN;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;
import com.garletia.mule.runtime.gw.client.exception.HttpConnectionException;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.exception.NotFoundException;
import com.garletia.mule.runtime.gw.deployment.ApiPlatformTestCase;
import com.garletia.mule.runtime.gw.deployment.runnable.ApiKeepAliveRunnable;

import java.io.IOException;
import java.net.URISyntaxException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.mockito.Mockito;
import org.mule.tck.junit4.rule.LogCleanup;

/**
 * Covers one keep-alive pass: each tracked, running API gets one activation call, a failure for
 * one API must not stop the others, and the session sees nothing else besides one metadata call.
 */
public class ApiKeepAliveRunnableTestCase extends ApiPlatformTestCase {

  /**
   * Clears log state around each test so the captured WARN events belong only to that test.
   */
  @Rule
  public TestRule chain = outerRule(new LogCleanup());

  private ApiKeepAliveRunnable instance;
  private TestLogger logger;

  @Override
  public void setUp() throws Exception {
    super.setUp();
    // The logger is taken for the runnable's class, so the message checks below only see events
    // logged by that class.
    instance = mocks.keepAliveRunnable();
    logger = getTestLogger(ApiKeepAliveRunnable.class);
  }

  @Test
  public void runCompletesSuccessfully() throws IOException {
    // Some API has an endpoint to be activated
    mocks.singleTrackedApi();

    // Execute logic for activating stored endpoints
    instance.run();

    // Check that an activation was done towards platform
    verify(mocks.session()).activateEndpoint("orgId", "envId", API_ID, KEEP_ALIVE_PAYLOAD, NO_KEEP_ALIVE_TAG);

    verifyRemainingSessionInteractions();
  }

  @Test
  public void runCompletesSuccessfullyMultipleApis() throws IOException {
    // Some API has an endpoint to be activated
    mocks.multipleTrackedApis();

    // Execute logic for activating stored endpoints
    instance.run();

    // Check that an activation was done towards platform for all deployed APIs
    verify(mocks.session()).activateEndpoint("orgId", "envId", API_ID, KEEP_ALIVE_PAYLOAD, NO_KEEP_ALIVE_TAG);
    verify(mocks.session()).activateEndpoint("orgId", "envId", API_ID_2, KEEP_ALIVE_PAYLOAD, NO_KEEP_ALIVE_TAG);

    verifyRemainingSessionInteractions();
  }

  /**
   * A stopped API must not be activated even though it is tracked; only the metadata call is
   * expected.
   */
  @Test
  public void runNoEndpointToActivate() throws IOException {
    // Some stopped api has an endpoint to be activated
    mocks.singleTrackedApi().stoppedApi();

    // Execute logic for activating stored endpoints
    instance.run();

    // Only perform the metadata call...None activation
    verifyRemainingSessionInteractions();
  }

  /**
   * No tracked API is set up here, so the stub is never hit; the test checks that a run with none
   * still makes the metadata call and nothing more.
   */
  @Test
  public void runThrowsException() throws IOException {
    // Simulate failure in platform call
    doThrow(new RuntimeException()).when(mocks.session()).activateEndpoint(any(), any(), any(), any(), any());

    // Execute logic for activating stored endpoints
    instance.run();

    verifyRemainingSessionInteractions();
  }

  /**
   * The exception is thrown for API_ID only; API_ID_2 must still be activated in the same pass.
   */
  @Test
  public void exceptionForAnApiDoesNotBlocksOtherApis() throws IOException, URISyntaxException {
    // Some API has an endpoint to be activated
    mocks.multipleTrackedApis();

    // Simulate failure in platform call for one of them
    doThrow(new RuntimeException()).when(mocks.session()).activateEndpoint(any(), any(), eq(API_ID), any(), any());

    // Execute logic for activating stored endpoints
    instance.run();

    // Check that an activation was attempted towards platform for all deployed APIs, including the failing one
    verify(mocks.session()).activateEndpoint("orgId", "envId", API_ID, KEEP_ALIVE_PAYLOAD, NO_KEEP_ALIVE_TAG);
    verify(mocks.session()).activateEndpoint("orgId", "envId", API_ID_2, KEEP_ALIVE_PAYLOAD, NO_KEEP_ALIVE_TAG);

    // No other platform interactions besides the metadata call
    verifyRemainingSessionInteractions();
  }

  /**
   * NotFoundException is handled like other failures for this run: one attempt, no retry and no
   * extra session calls.
   */
  @Test
  public void runDeletedApiFromPlatform() throws IOException, URISyntaxException {
    mocks.singleTrackedApi();

    doThrow(new NotFoundException("")).when(mocks.session()).activateEndpoint(any(), any(), any(), any(), any());

    instance.run();

    verify(mocks.session()).activateEndpoint("orgId", "envId", API_ID, KEEP_ALIVE_PAYLOAD, NO_KEEP_ALIVE_TAG);

    verifyRemainingSessionInteractions();
  }

  @Test
  public void unsuccessfulResponseWhenConnectingToPlatform() throws IOException {
    mocks.singleTrackedApi();

    // The same instance is kept so the expected log text can be built from it with
    // ExceptionDescriptor.errorMessage.
    Exception e = new HttpResponseException("");
    doThrow(e).when(mocks.session()).activateEndpoint(any(), any(), Mockito.eq(API_ID), any(), any());

    instance.run();

    verify(mocks.session()).activateEndpoint("orgId", "envId", API_ID, KEEP_ALIVE_PAYLOAD, NO_KEEP_ALIVE_TAG);

    verifyRemainingSessionInteractions();

    // LoggingEvent equality compares level, format and arguments, so the format string and
    // argument order must match the runnable exactly.
    assertThat(logger.getAllLoggingEvents().contains(
        new LoggingEvent(WARN, "Failed to {} '{}'. This request will be retried after some backoff time. {}", "perform keep alive request for API", mocks.api(), ExceptionDescriptor.errorMessage(e))),
        is(true));
  }

  @Test
  public void connectionErrorConnectingToPlatform() throws IOException {
    mocks.singleTrackedApi();

    // A connection failure and an HTTP error response lead to the same WARN message.
    Exception e = new HttpConnectionException("message", null);
    doThrow(e).when(mocks.session()).activateEndpoint(any(), any(), Mockito.eq(API_ID), any(), any());

    instance.run();

    verify(mocks.session()).activateEndpoint("orgId", "envId", API_ID, KEEP_ALIVE_PAYLOAD, NO_KEEP_ALIVE_TAG);

    verifyRemainingSessionInteractions();

    assertThat(logger.getAllLoggingEvents().contains(
        new LoggingEvent(WARN, "Failed to {} '{}'. This request will be retried after some backoff time. {}", "perform keep alive request for API", mocks.api(), ExceptionDescriptor.errorMessage(e))),
        is(true));
  }

  /**
   * The metadata call happens once per run whatever the outcome, and anything else on the session
   * fails the test.
   */
  private void verifyRemainingSessionInteractions() {
    verify(mocks.session()).metadata();
    verifyNoMoreInteractions(mocks.session());
  }
}
