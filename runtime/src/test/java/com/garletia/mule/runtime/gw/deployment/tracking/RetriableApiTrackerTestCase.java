/*
 * Tests how RetriableApiTracker handles the result of fetching an API from the platform after a
 * deployment succeeds. It wraps a real ApiTracker over a mocked tracking service, session factory
 * and retrier. Each test stubs session.getApi to return a response or throw, then checks which
 * tracking-service call follows, whether a retry is scheduled and what ApiTracker logged. A
 * successful fetch marks the API tracked and an incompatible API only logs an error. Not found
 * marks the API untracked, while HTTP failures, connection failures and a JVM Error mark tracking
 * failed and schedule a retry.
 */
package com.garletia.mule.runtime.gw.deployment.tracking;

import static com.google.common.collect.Lists.newArrayList;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.logger.LogMatcher.logMatches;
import static com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor.errorMessage;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.core.Is.is;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.github.valfirst.slf4jtest.TestLoggerFactory;
import com.garletia.mule.runtime.gw.retry.RunnableRetrier;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.client.exception.HttpConnectionException;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.exception.IncompatibleApiException;
import com.garletia.mule.runtime.gw.client.exception.NotFoundException;
import com.garletia.mule.runtime.gw.client.exception.RecoverableExceptionMessageLogger;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;
import com.garletia.mule.runtime.gw.client.session.ApiPlatformSession;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.TrackingInfo;

import java.io.IOException;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.LogCleanup;

import uk.org.lidalia.slf4jext.Level;

@RunWith(MockitoJUnitRunner.class)
public class RetriableApiTrackerTestCase extends AbstractMuleTestCase {

    @Rule
    public TestRule chain = RuleChain.outerRule(new LogCleanup());
    @Mock
    private ApiTrackingService apiTrackingService;
    @Mock
    private RunnableRetrier<ApiKey> runnableRetrier;
    @Mock
    private ApiPlatformSessionFactory sessionFactory;
    @Mock
    private ApiPlatformSession session;
    @Mock
    private ApiImplementation implementation;
    @Mock
    private Api api;

    private RetriableApiTracker apiTracker;
    private TestLogger logger;

    @Before
    public void setUp() {
        // The tracker is real, so these tests exercise its exception handling. The logger factory
        // is passed as a constructor reference.
        ApiTracker tracker = new ApiTracker(apiTrackingService, sessionFactory, RecoverableExceptionMessageLogger::new);

        // The retrier is a mock, so scheduled retries never run; tests can only verify that one
        // was requested.
        apiTracker = new RetriableApiTracker(tracker, runnableRetrier);

        when(sessionFactory.create()).thenReturn(session);
        // The tracker reaches the key through api.getImplementation().getApiKey(), so both calls
        // are stubbed.
        when(implementation.getApiKey()).thenReturn(API_KEY);
        when(api.getImplementation()).thenReturn(implementation);

        // This captures the events logged through ApiTracker's class logger, which the assertions
        // inspect.
        logger = TestLoggerFactory.getTestLogger(ApiTracker.class);
    }

    @Test
    public void success() {
        TrackingInfo trackingInfo = mock(TrackingInfo.class);
        PolicySet policySet = mock(PolicySet.class);
        List<Sla> slas = newArrayList(mock(Sla.class));
        // The tracking info, policy set and SLAs from the response are expected to reach
        // apiTracked unchanged.
        ApiResponse apiResponse = new ApiResponse(trackingInfo, policySet, slas, true);
        when(session.getApi(any(ApiKey.class))).thenReturn(apiResponse);

        apiTracker.onApiDeploymentSuccess(api);

        verify(apiTrackingService).apiTracked(API_KEY, trackingInfo, policySet, slas);
        // On success the only effect is apiTracked, and the retrier is never touched.
        verifyNoMoreInteractions(apiTrackingService);
        verifyNoInteractions(runnableRetrier);
    }

    @Test
    public void incompatibleApi() throws IOException {
        IncompatibleApiException exception = new IncompatibleApiException("");
        when(session.getApi(any(ApiKey.class))).thenThrow(exception);

        apiTracker.onApiDeploymentSuccess(api);

        verifyNoMoreInteractions(apiTrackingService);
        // An incompatible API is a final outcome: the tracking service gets no call and no retry
        // is scheduled.
        verifyNoInteractions(runnableRetrier, apiTrackingService);
        // Two events are expected. The second must be the ERROR built from the given template with
        // 1L and the reason text as arguments.
        assertThat(logger.getAllLoggingEvents(), hasSize(2));
        assertThat(logger.getAllLoggingEvents().get(1),
                logMatches(new LoggingEvent(Level.ERROR, "There was an error trying to track API {}. {}", 1L, "Reason: " + exception)));
    }

    @Test
    public void apiNotFound() {
        when(session.getApi(API_KEY)).thenThrow(new NotFoundException(""));

        apiTracker.onApiDeploymentSuccess(api);

        // A not-found response marks the API untracked, and no retry follows.
        verify(apiTrackingService).apiUntracked(API_KEY);
        verifyNoMoreInteractions(apiTrackingService);
        verifyNoInteractions(runnableRetrier);
    }

    @Test
    public void retryIsScheduledAfterFailure() {
        HttpResponseException exception = new HttpResponseException("");
        when(session.getApi(API_KEY)).thenThrow(exception);

        apiTracker.onApiDeploymentSuccess(api);

        verify(apiTrackingService).apiTrackingFailed(API_KEY);
        verify(runnableRetrier).scheduleRetry(any(), any());
        verifyNoMoreInteractions(apiTrackingService);
        // The test searches all events with contains rather than checking one index. The message
        // holds the operation text, the key id and errorMessage of the exception.
        assertThat(logger.getAllLoggingEvents().contains(new LoggingEvent(Level.ERROR, "Failed to {} '{}'. This request will be retried after some backoff time. {}",
                "retrieve API information for API", API_KEY.id(), errorMessage(exception))), is(true));
    }

    @Test
    public void retryIsScheduledAfterConnectionFailure() {
        // The connection exception is built with a null cause and is expected to follow the same
        // failed-and-retry path as a response error.
        HttpConnectionException exception = new HttpConnectionException("message", null);
        when(session.getApi(API_KEY)).thenThrow(exception);

        apiTracker.onApiDeploymentSuccess(api);

        verify(apiTrackingService).apiTrackingFailed(API_KEY);
        verify(runnableRetrier).scheduleRetry(any(), any());
        verifyNoMoreInteractions(apiTrackingService);
        assertThat(logger.getAllLoggingEvents().contains(new LoggingEvent(Level.ERROR, "Failed to {} '{}'. This request will be retried after some backoff time. {}",
                "retrieve API information for API", API_KEY.id(), errorMessage(exception))), is(true));
    }

    @Test
    public void retryIsScheduledAfterError() {
        // InternalError is an Error, not an Exception, yet it still leads to tracking failed and a
        // scheduled retry. No log content is checked here.
        when(session.getApi(API_KEY)).thenThrow(new InternalError());

        apiTracker.onApiDeploymentSuccess(api);

        verify(apiTrackingService).apiTrackingFailed(API_KEY);
        verify(runnableRetrier).scheduleRetry(any(), any());
        verifyNoMoreInteractions(apiTrackingService);
    }
}
