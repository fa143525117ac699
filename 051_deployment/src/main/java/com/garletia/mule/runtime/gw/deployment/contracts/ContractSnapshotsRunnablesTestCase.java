/*
 * Tests a clients-polling runnable taken from the shared mock fixture. On each run it asks the
 * tracking service which APIs need contracts and requests that API's clients from the platform
 * session, using the organization, environment, id and entity tag in its tracking info. It then
 * hands the adapted contracts and the response's entity tag to clientsPolling. Each test stubs the
 * fixture, runs the runnable once, then checks every tracking-service call. The two failure tests
 * show that one API's fetch error is logged at WARN and the remaining APIs are still processed.
 */
package com.garletia.mule.runtime.gw.deployment.contracts;

import static java.util.Collections.singletonList;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

import com.github.valfirst.slf4jtest.LoggingEvent;
import com.github.valfirst.slf4jtest.TestLogger;
import com.github.valfirst.slf4jtest.TestLoggerFactory;
import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;
import com.garletia.mule.runtime.gw.client.adapter.ApiClientsResponseBuilder;
import com.garletia.mule.runtime.gw.client.dto.ApiClientDto;
import com.garletia.mule.runtime.gw.client.dto.PlatformContractAdapter;
import com.garletia.mule.runtime.gw.client.exception.HttpConnectionException;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.model.ApiClientsResponse;
import com.garletia.mule.runtime.gw.deployment.ApiPlatformTestCase;
import com.garletia.mule.runtime.gw.deployment.platform.interaction.clients.PlatformClientsRetriever;
import com.garletia.mule.runtime.gw.deployment.runnable.ClientsRunnable;
import com.garletia.mule.runtime.gw.model.Api;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.tck.junit4.rule.LogCleanup;

import uk.org.lidalia.slf4jext.Level;

public class ContractSnapshotsRunnablesTestCase extends ApiPlatformTestCase {

  /**
   * The LogCleanup rule is the outer rule of the chain, so any rule added to the chain later runs
   * inside it.
   */
  @Rule
  public TestRule chain = RuleChain.outerRule(new LogCleanup());

  /**
   * Runnable under test, taken from the mock fixture and not built here.
   */
  private ClientsRunnable runnable;
  /**
   * Records events logged under PlatformClientsRetriever's logger; the failure tests search it for
   * their WARN event.
   */
  private TestLogger logger;

  @Override
  @Before
  public void setUp() throws Exception {
    // The base setup runs first because the following lines read from the inherited mocks fixture.
    super.setUp();
    runnable = mocks.clientsRunnable();
    // slf4j-test hands back a capturing logger for this class, so the assertions can inspect what
    // the code logged through it.
    logger = TestLoggerFactory.getTestLogger(PlatformClientsRetriever.class);
  }

  @Test
  public void noClients() throws IOException, URISyntaxException {
    // An empty client list still yields a response with an entity tag built from the API key id,
    // so clientsPolling must be called with an empty list rather than skipped.
    ApiClientsResponse apiClientsResponse = apiClientsResponse(mocks.api(), Collections.emptyList());
    mocks.singleApiFetchContracts()
        .getApiClientsReturns(mocks.api(), apiClientsResponse);

    // A single polling pass; every verification below refers to this one run.
    runnable.run();

    verify(mocks.apiTrackingService()).getTrackedApisRequiringContracts();
    verify(mocks.apiTrackingService()).clientsPolling(mocks.api().getKey(),
                                                      Collections.emptyList(),
                                                      apiClientsResponse.getContractsEntityTag());
    // The request carries the entity tag stored in the API's tracking info, while clientsPolling
    // above receives the tag from the new response; the two sources are checked separately.
    verify(mocks.session()).getApiClients(mocks.api().getTrackingInfo().getOrganizationId(),
                                          mocks.api().getTrackingInfo().getEnvironmentId(),
                                          mocks.api().getTrackingInfo().getId(),
                                          mocks.api().getTrackingInfo().getContractsEntityTag());
    // Fails if the tracking service saw any call not verified above, such as a second
    // clientsPolling.
    verifyNoMoreInteractions(mocks.apiTrackingService());
  }

  @Test
  public void oneClient() throws IOException {
    // Client with id 0 and SLA id "1", tied to the main API's tracking id.
    ApiClientDto client = apiClient(0, 1);
    ApiClientsResponse apiClientsResponse = apiClientsResponse(mocks.api(), singletonList(client));
    mocks.singleApiFetchContracts()
        .getApiClientsReturns(mocks.api(), apiClientsResponse);

    runnable.run();

    verify(mocks.apiTrackingService()).getTrackedApisRequiringContracts();
    // Mockito matches arguments with equals, so a fresh adapter around the same DTO must equal the
    // one the runnable produced.
    verify(mocks.apiTrackingService()).clientsPolling(mocks.api().getKey(),
                                                      singletonList(new PlatformContractAdapter(client)),
                                                      apiClientsResponse.getContractsEntityTag());
    verify(mocks.session()).getApiClients(mocks.api().getTrackingInfo().getOrganizationId(),
                                          mocks.api().getTrackingInfo().getEnvironmentId(),
                                          mocks.api().getTrackingInfo().getId(),
                                          mocks.api().getTrackingInfo().getContractsEntityTag());
    verifyNoMoreInteractions(mocks.apiTrackingService());
  }

  @Test
  public void multipleClients() throws IOException {
    ApiClientDto client = apiClient(0, 1);
    // A second client with id 1 and SLA id "1902" on the same API, so the list holds two distinct
    // entries.
    ApiClientDto client2 = apiClient(1, 1902);
    ApiClientsResponse apiClientsResponse = apiClientsResponse(mocks.api(), Arrays.asList(client, client2));
    mocks.singleApiFetchContracts()
        .getApiClientsReturns(mocks.api(), apiClientsResponse);

    runnable.run();

    verify(mocks.apiTrackingService()).getTrackedApisRequiringContracts();
    // List equality depends on order: the adapters must reach clientsPolling in the order the
    // response listed the clients.
    verify(mocks.apiTrackingService()).clientsPolling(mocks.api().getKey(),
                                                      Arrays.asList(new PlatformContractAdapter(client),
                                                                    new PlatformContractAdapter(client2)),
                                                      apiClientsResponse.getContractsEntityTag());
    verify(mocks.session()).getApiClients(mocks.api().getTrackingInfo().getOrganizationId(),
                                          mocks.api().getTrackingInfo().getEnvironmentId(),
                                          mocks.api().getTrackingInfo().getId(),
                                          mocks.api().getTrackingInfo().getContractsEntityTag());
    verifyNoMoreInteractions(mocks.apiTrackingService());
  }

  @Test
  public void notFetchingContracts() throws IOException {
    // Only a tracked API is set up and no contract fetching is stubbed, so the runnable should
    // find nothing to fetch.
    mocks.singleTrackedApi();

    runnable.run();

    verify(mocks.apiTrackingService()).getTrackedApisRequiringContracts();
    // Confirms the platform was never asked for clients when no API requires contracts.
    verify(mocks.session(), never()).getApiClients(any(), any(), any());
    verifyNoMoreInteractions(mocks.apiTrackingService());
  }

  @Test
  public void multipleApisFetchingContracts() throws IOException {
    ApiClientDto client = apiClient(0, 1);
    ApiClientsResponse apiClientsResponse = apiClientsResponse(mocks.api(), singletonList(client));
    // The tags differ because each one embeds its API key id, so the two clientsPolling checks
    // below cannot be met by the same call.
    ApiClientsResponse secondApiClientsResponse = apiClientsResponse(mocks.secondApi(), singletonList(client));
    // The stubbing chains: the fixture returns itself, which lets one statement register a
    // response for each API.
    mocks.multipleApisFetchContracts()
        .getApiClientsReturns(mocks.api(), apiClientsResponse)
        .getApiClientsReturns(mocks.secondApi(), secondApiClientsResponse);

    runnable.run();

    verify(mocks.apiTrackingService()).getTrackedApisRequiringContracts();
    verify(mocks.apiTrackingService()).clientsPolling(mocks.api().getKey(),
                                                      singletonList(new PlatformContractAdapter(client)),
                                                      apiClientsResponse.getContractsEntityTag());
    verify(mocks.apiTrackingService()).clientsPolling(mocks.secondApi().getKey(),
                                                      singletonList(new PlatformContractAdapter(client)),
                                                      secondApiClientsResponse.getContractsEntityTag());
    verify(mocks.session()).getApiClients(mocks.api().getTrackingInfo().getOrganizationId(),
                                          mocks.api().getTrackingInfo().getEnvironmentId(),
                                          mocks.api().getTrackingInfo().getId(),
                                          mocks.api().getTrackingInfo().getContractsEntityTag());
    verify(mocks.session()).getApiClients(mocks.secondApi().getTrackingInfo().getOrganizationId(),
                                          mocks.secondApi().getTrackingInfo().getEnvironmentId(),
                                          mocks.secondApi().getTrackingInfo().getId(),
                                          mocks.secondApi().getTrackingInfo().getContractsEntityTag());
    verifyNoMoreInteractions(mocks.apiTrackingService());
  }

  @Test
  public void processAllAPIsDespiteGetApiClientFailing() throws IOException {
    ApiClientDto client = apiClient(0, 1);
    // HTTP response failure with an empty message, thrown for the first API only.
    Exception exception = new HttpResponseException("");
    ApiClientsResponse secondApiClientsResponse = apiClientsResponse(mocks.secondApi(), singletonList(client));
    // The first API's fetch throws and the second returns normally, which tests that the loop
    // carries on past a failure.
    mocks.multipleApisFetchContracts().getApiClientsThrows(mocks.api(), exception)
        .getApiClientsReturns(mocks.secondApi(), secondApiClientsResponse);

    runnable.run();

    verify(mocks.apiTrackingService()).getTrackedApisRequiringContracts();
    // Only the second API reaches clientsPolling; together with the final no-more-interactions
    // check, this proves the failed API was not polled.
    verify(mocks.apiTrackingService()).clientsPolling(mocks.secondApi().getKey(),
                                                      singletonList(new PlatformContractAdapter(client)),
                                                      secondApiClientsResponse.getContractsEntityTag());
    // The session was still asked for the first API's clients, so the failure happened during the
    // fetch itself.
    verify(mocks.session()).getApiClients(mocks.api().getTrackingInfo().getOrganizationId(),
                                          mocks.api().getTrackingInfo().getEnvironmentId(),
                                          mocks.api().getTrackingInfo().getId(),
                                          mocks.api().getTrackingInfo().getContractsEntityTag());
    verify(mocks.session()).getApiClients(mocks.secondApi().getTrackingInfo().getOrganizationId(),
                                          mocks.secondApi().getTrackingInfo().getEnvironmentId(),
                                          mocks.secondApi().getTrackingInfo().getId(),
                                          mocks.secondApi().getTrackingInfo().getContractsEntityTag());
    verifyNoMoreInteractions(mocks.apiTrackingService());
    // The event must match exactly: level WARN, the template, the action text, the API object and
    // ExceptionDescriptor's message for the thrown exception.
    MatcherAssert.assertThat(logger.getAllLoggingEvents().contains(new LoggingEvent(
                                                                                    Level.WARN,
                                                                                    "Failed to {} '{}'. This request will be retried after some backoff time. {}",
                                                                                    "obtain contracts for API", mocks.api(),
                                                                                    ExceptionDescriptor.errorMessage(exception))),
                             Matchers.is(true));
  }

  @Test
  public void processAllAPIsDespiteGetApiClientConnectionFailing() throws IOException {
    ApiClientDto client = apiClient(0, 1);
    // A connection failure with a message and a null second argument; it must follow the same
    // log-and-continue path as the response failure above.
    Exception exception = new HttpConnectionException("message", null);
    ApiClientsResponse secondApiClientsResponse = apiClientsResponse(mocks.secondApi(), singletonList(client));
    mocks.multipleApisFetchContracts().getApiClientsThrows(mocks.api(), exception)
        .getApiClientsReturns(mocks.secondApi(), secondApiClientsResponse);

    runnable.run();

    verify(mocks.apiTrackingService()).getTrackedApisRequiringContracts();
    verify(mocks.apiTrackingService()).clientsPolling(mocks.secondApi().getKey(),
                                                      singletonList(new PlatformContractAdapter(client)),
                                                      secondApiClientsResponse.getContractsEntityTag());
    verify(mocks.session()).getApiClients(mocks.api().getTrackingInfo().getOrganizationId(),
                                          mocks.api().getTrackingInfo().getEnvironmentId(),
                                          mocks.api().getTrackingInfo().getId(),
                                          mocks.api().getTrackingInfo().getContractsEntityTag());
    verify(mocks.session()).getApiClients(mocks.secondApi().getTrackingInfo().getOrganizationId(),
                                          mocks.secondApi().getTrackingInfo().getEnvironmentId(),
                                          mocks.secondApi().getTrackingInfo().getId(),
                                          mocks.secondApi().getTrackingInfo().getContractsEntityTag());
    verifyNoMoreInteractions(mocks.apiTrackingService());
    MatcherAssert.assertThat(logger.getAllLoggingEvents().contains(new LoggingEvent(
                                                                                    Level.WARN,
                                                                                    "Failed to {} '{}'. This request will be retried after some backoff time. {}",
                                                                                    "obtain contracts for API", mocks.api(),
                                                                                    ExceptionDescriptor.errorMessage(exception))),
                             Matchers.is(true));
  }

  /**
   * Builds a DTO through the inherited dtoClient, keyed to the main API's tracking id; the SLA id
   * is passed as text, so 1902 becomes "1902".
   */
  private ApiClientDto apiClient(int id, int slaId) {
    return dtoClient(id, mocks.api().getTrackingInfo().getId(), String.valueOf(slaId));
  }

  /**
   * The entity tag is "aContractsEntityTag" followed by the API key id, so an API with key id 5
   * gets "aContractsEntityTag5" and each API's response can be told apart.
   */
  private ApiClientsResponse apiClientsResponse(Api api, final List<ApiClientDto> clients) {
    return new ApiClientsResponseBuilder()
        .withClients(clients)
        .withContractsEntityTag("aContractsEntityTag" + api.getKey().id())
        .build();
  }
}
