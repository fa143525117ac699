/*
 * Tests the polling task that asks the platform session for each API the tracking service lists
 * and reports the outcome back to that service. Each test stubs the shared ApiPlatformMocks, runs
 * the runnable once, then verifies the calls made on the session and the tracking service, and for
 * error cases checks the warning log. A response flagged with updates leads to apiTracked, one
 * without updates leads to no further tracking call, and NotFoundException leads to apiUntracked.
 * Connection, response and incompatibility errors log a warning and leave tracking untouched
 * without stopping the other APIs.
 */
package com.garletia.mule.runtime.gw.deployment.apis;

import static com.google.common.collect.Lists.newArrayList;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY_2;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static uk.org.lidalia.slf4jext.Level.WARN;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.github.valfirst.slf4jtest.TestLoggerFactory;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;
import com.garletia.mule.runtime.gw.client.exception.HttpConnectionException;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.exception.IncompatibleApiException;
import com.garletia.mule.runtime.gw.client.exception.NotFoundException;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;
import com.garletia.mule.runtime.gw.deployment.ApiPlatformTestCase;
import com.garletia.mule.runtime.gw.deployment.mocks.ApiPlatformMocks;
import com.garletia.mule.runtime.gw.deployment.runnable.ApisRunnable;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.TrackingInfo;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.tck.junit4.rule.LogCleanup;

@RunWith(MockitoJUnitRunner.class)
public class ApisRunnableTestCase extends ApiPlatformTestCase {

    /**
     * LogCleanup is set as the outermost rule of a chain, so any rule added later with around()
     * runs inside it.
     */
    @Rule
    public TestRule chain = RuleChain.outerRule(new LogCleanup());

    /**
     * These mocks are opaque values carried through ApiResponse; the tests only check that the
     * same instances reach apiTracked.
     */
    @Mock
    private PolicySet policySet;
    @Mock
    private Sla sla;
    @Mock
    private TrackingInfo trackingInfo;

    private ApisRunnable runnable;
    private TestLogger logger;

    /**
     * The runnable is taken from the same mocks object whose session and tracking service the
     * tests verify, so their calls are visible to verify.
     */
    @Override
    public void setUp() throws Exception {
        mocks = new ApiPlatformMocks();
        mocks.createLightExpectations();
        runnable = mocks.apisRunnable();
        // The test logger records the events logged under the ApisRunnable class; the assertions
        // use contains, so other recorded events do not break them.
        logger = TestLoggerFactory.getTestLogger(ApisRunnable.class);
    }

    @Test
    public void oneApiPolled() {
        final List<Sla> slas = newArrayList(sla);
        // The final true flag marks the response as carrying updates; with false, as in
        // policiesAreUntouchedIfNoUpdatesResponse, no apiTracked call is expected.
        final ApiResponse apiResponse = new ApiResponse(trackingInfo, policySet, slas, true);
        mocks.singleTrackedApi().getApiReturns(mocks.api(), apiResponse);

        runnable.run();

        verify(mocks.session()).getApi(mocks.api());

        final ApiTrackingService trackingService = mocks.apiTrackingService();
        verify(trackingService).getTrackedApis();
        // The runnable forwards the key the mocks pair with mocks.api(), here API_KEY, together
        // with the response's tracking info, policy set and SLA list.
        verify(trackingService).apiTracked(API_KEY, trackingInfo, policySet, slas);
        // This makes sure the successful poll caused no untrack call or any other extra tracking
        // call.
        verifyNoMoreInteractions(trackingService);
    }

    @Test
    public void oneIncompatibleApi() {
        // The message is empty because the expected log line is built from
        // ExceptionDescriptor.errorMessage of this same instance rather than from fixed text.
        final IncompatibleApiException exception = new IncompatibleApiException("");
        mocks.singleTrackedApi().getApiThrows(mocks.api(), exception);

        runnable.run();

        verify(mocks.session()).getApi(mocks.api());

        final ApiTrackingService trackingService = mocks.apiTrackingService();
        verify(trackingService).getTrackedApis();
        verifyNoMoreInteractions(trackingService);

        // The expected event fills the three placeholders with the action text, the API and the
        // error message, and is matched against the recorded events by value.
        assertThat(logger.getAllLoggingEvents().contains(
                new LoggingEvent(WARN,
                        "Failed to {} '{}'. This request will be retried after some backoff time. {}",
                        "retrieve API information for API",
                        mocks.api(),
                        ExceptionDescriptor.errorMessage(exception))),
                is(true));
    }

    @Test
    public void connectionErrorGettingApi() {
        // A connection failure with no cause is handled like the incompatibility case: a warning
        // is logged and no tracking change follows.
        final HttpConnectionException exception = new HttpConnectionException("message", null);
        mocks.singleTrackedApi().getApiThrows(mocks.api(), exception);

        runnable.run();

        verify(mocks.session()).getApi(mocks.api());

        final ApiTrackingService trackingService = mocks.apiTrackingService();
        verify(trackingService).getTrackedApis();
        verifyNoMoreInteractions(trackingService);

        assertThat(logger.getAllLoggingEvents().contains(
                new LoggingEvent(WARN,
                        "Failed to {} '{}'. This request will be retried after some backoff time. {}",
                        "retrieve API information for API",
                        mocks.api(),
                        ExceptionDescriptor.errorMessage(exception))),
                is(true));
    }

    @Test
    public void noApisPolled() {
        runnable.run();

        // With no tracked APIs, the session must not be queried at all.
        verify(mocks.session(), never()).getApi(any(Api.class));

        final ApiTrackingService trackingService = mocks.apiTrackingService();
        verify(trackingService).getTrackedApis();
        verifyNoMoreInteractions(trackingService);
    }

    @Test
    public void multipleApisPolled() {
        final List<Sla> slas = newArrayList(sla);
        final ApiResponse apiResponse = new ApiResponse(trackingInfo, policySet, slas, true);
        // Both APIs share one response, so the key passed to apiTracked is the only thing that
        // tells the two calls apart.
        mocks.multipleTrackedApis().getApiReturns(mocks.api(), apiResponse).getApiReturns(mocks.secondApi(), apiResponse);

        runnable.run();

        verify(mocks.session()).getApi(mocks.api());
        verify(mocks.session()).getApi(mocks.secondApi());

        final ApiTrackingService trackingService = mocks.apiTrackingService();
        verify(trackingService).getTrackedApis();
        verify(trackingService).apiTracked(API_KEY, trackingInfo, policySet, slas);
        verify(trackingService).apiTracked(API_KEY_2, trackingInfo, policySet, slas);
        verifyNoMoreInteractions(trackingService);
    }

    @Test
    public void policiesAreUntouchedIfNoUpdatesResponse() {
        final List<Sla> slas = newArrayList(sla);
        final ApiResponse apiResponse = new ApiResponse(trackingInfo, policySet, slas, false);
        mocks.singleTrackedApi().getApiReturns(mocks.api(), apiResponse);

        runnable.run();

        verify(mocks.session()).getApi(mocks.api());

        final ApiTrackingService trackingService = mocks.apiTrackingService();
        verify(trackingService).getTrackedApis();
        // The data is present but the false flag means nothing is passed on, so only the initial
        // listing call remains.
        verifyNoMoreInteractions(trackingService);
    }

    @Test
    public void errorWhenRequestingPoliciesDoesNotBlocksOtherAPIs() {
        final List<Sla> slas = newArrayList(sla);
        final ApiResponse apiResponse = new ApiResponse(trackingInfo, policySet, slas, true);
        final Exception exception = new HttpResponseException("");
        // The first API fails and the second succeeds, which shows the loop carries on past a
        // failing API.
        mocks.multipleTrackedApis().getApiThrows(mocks.api(), exception).getApiReturns(mocks.secondApi(), apiResponse);

        runnable.run();

        verify(mocks.session()).getApi(mocks.api());
        verify(mocks.session()).getApi(mocks.secondApi());

        final ApiTrackingService trackingService = mocks.apiTrackingService();
        verify(trackingService).getTrackedApis();
        // Only the key matters here, so the other arguments are matched with any().
        verify(trackingService).apiTracked(eq(API_KEY_2), any(), any(), any());
        verifyNoMoreInteractions(trackingService);

        assertThat(logger.getAllLoggingEvents().contains(
                new LoggingEvent(WARN,
                        "Failed to {} '{}'. This request will be retried after some backoff time. {}",
                        "retrieve API information for API",
                        mocks.api(),
                        ExceptionDescriptor.errorMessage(exception))),
                is(true));
    }

    @Test
    public void runDeletedApiFromPlatform() {
        // A NotFoundException is treated as the API being removed from the platform, not as a
        // retryable error, so this test expects an untrack instead of a warning.
        mocks.singleTrackedApi().getApiThrows(mocks.api(), new NotFoundException(""));

        runnable.run();

        verify(mocks.session()).getApi(mocks.api());

        final ApiTrackingService trackingService = mocks.apiTrackingService();
        verify(trackingService).getTrackedApis();
        verify(trackingService).apiUntracked(API_KEY);
        verifyNoMoreInteractions(trackingService);
    }
}
