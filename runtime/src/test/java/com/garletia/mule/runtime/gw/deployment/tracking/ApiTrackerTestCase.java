/*
 * Checks how ApiTracker reacts after an API deploys: it takes a session from
 * ApiPlatformSessionFactory, asks it for the API by the implementation's key, and reports the
 * outcome to ApiTrackingService. A successful response is passed on as apiTracked and a
 * NotFoundException as apiUntracked. An IncompatibleApiException only produces a logged error,
 * while an Error produces apiTrackingFailed and is then rethrown. Log output is captured from
 * ApiTracker's logger and checked by count and content.
 */
package com.garletia.mule.runtime.gw.deployment.tracking;

import static com.github.valfirst.slf4jtest.TestLoggerFactory.getTestLogger;
import static com.google.common.collect.Lists.newArrayList;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.logger.LogMatcher.logMatches;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.fail;
import static org.junit.rules.RuleChain.outerRule;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.when;
import static uk.org.lidalia.slf4jext.Level.ERROR;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.client.exception.IncompatibleApiException;
import com.garletia.mule.runtime.gw.client.exception.NotFoundException;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;
import com.garletia.mule.runtime.gw.client.session.ApiPlatformSession;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.model.TrackingInfo;

import java.io.IOException;
import java.util.List;

import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnitRunner;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.LogCleanup;

@RunWith(MockitoJUnitRunner.class)
public class ApiTrackerTestCase extends AbstractMuleTestCase {

  @Rule
  public TestRule chain = outerRule(new LogCleanup());

  @Mock
  private ApiTrackingService apiTrackingService;

  @Mock
  private ApiPlatformSessionFactory sessionFactory;
  @Mock
  private ApiPlatformSession session;

  @Mock
  private ApiImplementation implementation;
  @Mock
  private Api api;

  private ApiTracker apiTracker;
  private TestLogger logger;

  @Before
  public void setUp() {
    // Every test drives the tracker through onApiDeploymentSuccess after this setup.
    apiTracker = new ApiTracker(apiTrackingService, sessionFactory);

    // Stubbing the chain from factory to session and from api to implementation to key means the
    // tracker reaches session.getApi with API_KEY.
    when(sessionFactory.create()).thenReturn(session);

    when(implementation.getApiKey()).thenReturn(API_KEY);

    when(api.getImplementation()).thenReturn(implementation);

    // Captures the events logged through ApiTracker's logger for the count and content assertions.
    logger = getTestLogger(ApiTracker.class);
  }

  @Test
  public void success() {
    TrackingInfo trackingInfo = mock(TrackingInfo.class);
    PolicySet policySet = mock(PolicySet.class);
    List<Sla> slas = newArrayList(mock(Sla.class));

    // The tracking info, policy set and SLA list are the instances that apiTracked must receive.
    ApiResponse apiResponse = new ApiResponse(trackingInfo, policySet, slas, true);
    when(session.getApi(any(ApiKey.class))).thenReturn(apiResponse);

    //Exercise
    apiTracker.onApiDeploymentSuccess(api);

    //Verify
    verify(apiTrackingService).apiTracked(API_KEY, trackingInfo, policySet, slas);

    // No other call, such as apiUntracked or apiTrackingFailed, may reach the service.
    verifyNoMoreInteractions(apiTrackingService);
  }

  @Test
  public void incompatibleApi() throws IOException {
    IncompatibleApiException exception = new IncompatibleApiException("");
    when(session.getApi(any(ApiKey.class))).thenThrow(exception);

    apiTracker.onApiDeploymentSuccess(api);

    // An incompatible API is only logged, and the service gets no call at all.
    verifyNoMoreInteractions(apiTrackingService);

    // Two events are logged; the second is the error, with 1L as its first argument and the
    // exception text after Reason:.
    assertThat(logger.getAllLoggingEvents(), Matchers.hasSize(2));
    assertThat(logger.getAllLoggingEvents().get(1),
      logMatches(new LoggingEvent(ERROR, "There was an error trying to track API {}. {}", 1L, "Reason: " + exception)));
  }

  @Test
  public void apiNotFound() {
    // This is stubbed with API_KEY exactly, so it fires only if the tracker passes the
    // implementation's key.
    when(session.getApi(API_KEY)).thenThrow(new NotFoundException(""));

    apiTracker.onApiDeploymentSuccess(api);

    verify(apiTrackingService).apiUntracked(API_KEY);

    verifyNoMoreInteractions(apiTrackingService);
  }

  @Test
  public void errorIsCorrectlyLogged() {
    // InternalError is an Error, not an Exception, and the tracker must report the failure and
    // then let it propagate, which the try block checks.
    when(session.getApi(API_KEY)).thenThrow(new InternalError());

    try {
      apiTracker.onApiDeploymentSuccess(api);
      // Reaching this line means the error was swallowed instead of rethrown.
      fail();
    } catch (InternalError e) {
      // expected
    }

    verify(apiTrackingService).apiTrackingFailed(API_KEY);

    verifyNoMoreInteractions(apiTrackingService);

    // Three events are logged here, and the second is the failure message, whose last argument
    // begins with Reason:.
    assertThat(logger.getAllLoggingEvents(), Matchers.hasSize(3));
    assertThat(logger.getAllLoggingEvents().get(1),
               logMatches(new LoggingEvent(ERROR, "Failed to {} '{}'. {}", "retrieve API information for API", 1L, "Reason: java.lang.InternalError: null")));
  }

}
