/*
 * Checks that connecting the platform client makes the manager create one backoff scheduler per
 * API, and that only a tracking call that throws leads to a retry, for that API's key alone. Each
 * test stubs the REST client's getApi with a sequence of results and then builds a manager with
 * mocked collaborators. It swaps the manager's scheduler factory by reflection and calls
 * onClientConnected. Mockito hands out consecutive stubs in call order. The expectations assume
 * getApi is called once per API, in the order getApis lists them, so the position of the throwing
 * stub decides which key the retrier must see.
 */
package com.garletia.mule.runtime.gw.deployment;

import static com.garletia.mule.runtime.gw.reflection.VariableOverride.overrideVariable;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;
import static org.mockito.Mockito.verifyZeroInteractions;
import static org.mockito.Mockito.when;

import com.garletia.anypoint.tests.logger.MockLogger;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfigurationSupplier;
import com.garletia.mule.runtime.gw.backoff.scheduler.BackoffScheduler;
import com.garletia.mule.runtime.gw.backoff.scheduler.factory.BackoffSchedulerFactory;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;
import com.garletia.mule.runtime.gw.client.response.PlatformResponse;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.TrackingInfo;
import com.garletia.mule.runtime.gw.model.contracts.ApiContractsFactory;
import com.garletia.mule.runtime.gw.retry.BackoffRunnableRetrierFactory;
import com.garletia.mule.runtime.gw.retry.RunnableRetrier;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Before;
import org.junit.Test;

public class PlatformInteractionManagerTestCase {

  private ApiService apiService;
  private Api api1;
  private Api api2;
  private Api api3;
  private BackoffSchedulerFactory schedulerFactory;
  private ApiPlatformClient restClient;
  private BackoffRunnableRetrierFactory backoffRunnableRetrierFactory;
  private BackoffConfigurationSupplier backoffConfigurationSupplier;
  private ApiTrackingService apiTrackingService;
  private MockLogger logger;
  private RunnableRetrier runnableRetrier;

  @Before
  public void setUp() {
    // Ids 1, 2 and 3, listed in that order by getApis, so api1 gets the first stubbed getApi
    // result, api2 the second and api3 the third.
    api1 = api(1L);
    api2 = api(2L);
    api3 = api(3L);

    apiService = mock(ApiService.class);
    when(apiService.getApis()).thenReturn(Arrays.asList(api1, api2, api3));

    schedulerFactory = mock(BackoffSchedulerFactory.class);
    // The mock scheduler is built once when stubbing, so every create call returns the same
    // instance; the number of create calls is the only measure of how many schedulers were made.
    when(schedulerFactory.create(any())).thenReturn(mock(BackoffScheduler.class));
    restClient = mock(ApiPlatformClient.class);
    apiTrackingService = mock(ApiTrackingService.class);
    backoffConfigurationSupplier = mock(BackoffConfigurationSupplier.class);
    backoffRunnableRetrierFactory = mock(BackoffRunnableRetrierFactory.class);
    runnableRetrier = mock(RunnableRetrier.class);
    // The manager is expected to get its retrier through apiTrackerRetrier, which lets the tests
    // count scheduleRetry calls on this mock.
    when(backoffRunnableRetrierFactory.apiTrackerRetrier()).thenReturn(runnableRetrier);
    logger = new MockLogger();
  }

  @Test
  public void trackingSuccessfulSpoolSchedulers() {
    mockGetApiToReturn200();

    executeOnClientConnected();

    // Three creations, one per API.
    verify(schedulerFactory, times(3)).create(any(ScheduledExecutorService.class));
    // Every getApi call returns 200, so no retry may be scheduled.
    verifyZeroInteractions(runnableRetrier);
  }

  @Test
  public void lastTrackingFailsButPollersAreSpooled() {
    mockGetApiToFailLast();

    executeOnClientConnected();

    verify(schedulerFactory, times(3)).create(any(ScheduledExecutorService.class));
    // The third call throws, so only api3 is retried; the 401 on the second call is expected to
    // cause no retry, which verifyNoMoreInteractions enforces.
    verify(runnableRetrier).scheduleRetry(eq(api3.getKey()), any());
    verifyNoMoreInteractions(runnableRetrier);
  }

  @Test
  public void someTrackerInTheMiddleFails() {
    mockGetApiToFailInTheMiddle();

    executeOnClientConnected();

    verify(schedulerFactory, times(3)).create(any(ScheduledExecutorService.class));
    // The second call throws, so api2 is retried; the third call returns 401 and must not add a
    // retry.
    verify(runnableRetrier).scheduleRetry(eq(api2.getKey()), any());
    verifyNoMoreInteractions(runnableRetrier);
  }

  private void executeOnClientConnected() {
    PlatformInteractionManager platformManager = new PlatformInteractionManager(apiService,
      apiTrackingService, restClient, backoffConfigurationSupplier, true,
      backoffRunnableRetrierFactory);
    // Runs after construction and replaces the private field by name, so renaming that field
    // breaks this at runtime rather than at compile time.
    overrideVariable("backoffSchedulerFactory").in(platformManager).with(schedulerFactory);

    platformManager.onClientConnected();
  }

  private void mockGetApiToFailInTheMiddle() {
    ApiResponse apiResponse = mock(ApiResponse.class);
    when(apiResponse.getTrackingInfo()).thenReturn(mock(TrackingInfo.class));
    // nullable(String.class) matches the second argument whether it is null or a string.
    when(restClient.getApi(any(), nullable(String.class)))
      .thenReturn(new PlatformResponse(apiResponse, 200))
      .thenThrow(new OutOfMemoryError("throwing some crazy Error, may the gods have mercy on us all."))
      .thenReturn(new PlatformResponse(apiResponse, 401));
  }

  private void mockGetApiToFailLast() {
    ApiResponse apiResponse = mock(ApiResponse.class);
    when(apiResponse.getTrackingInfo()).thenReturn(mock(TrackingInfo.class));
    when(restClient.getApi(any(), nullable(String.class)))
      .thenReturn(new PlatformResponse(apiResponse, 200))
      .thenReturn(new PlatformResponse(apiResponse, 401))
      .thenThrow(new OutOfMemoryError("throwing some crazy Error, may the gods have mercy on us all."));
  }

  private void mockGetApiToReturn200() {
    ApiResponse apiResponse = mock(ApiResponse.class);
    when(apiResponse.getTrackingInfo()).thenReturn(mock(TrackingInfo.class));
    // A single thenReturn is repeated for every later call, so all three APIs get 200.
    when(restClient.getApi(any(), nullable(String.class)))
      .thenReturn(new PlatformResponse(apiResponse, 200));
  }

  private Api api(long apiId) {
    ApiKey key = new ApiKey(apiId);
    ApiImplementation implementation = mock(ApiImplementation.class);
    // The implementation reports the same key as the Api, so a lookup through either one gives the
    // key the retry checks compare against.
    when(implementation.getApiKey()).thenReturn(key);
    return new Api(key, implementation,
      ApiContractsFactory.create(key,
        Collections.emptyList()));
  }

}
