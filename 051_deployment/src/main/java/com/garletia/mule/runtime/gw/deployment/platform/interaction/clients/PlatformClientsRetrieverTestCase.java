/*
 * Tests which contracts PlatformClientsRetriever passes on to the tracking service when the
 * platform returns client DTOs with missing fields. Each test builds DTOs with createClientDto and
 * wraps them with createResponse. It stubs the mocked session's getApiClients to return that
 * response and calls retrieve(session, api). It then captures the list handed to
 * trackingService.clientsPolling and checks its size and contents. Together the tests show that a
 * null secret is kept, a null client id is dropped, and the surviving contracts keep the order
 * they had in the response.
 */
package com.garletia.mule.runtime.gw.deployment.platform.interaction.clients;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.client.dto.ApiClientDto;
import com.garletia.mule.runtime.gw.client.dto.PlatformContractAdapter;
import com.garletia.mule.runtime.gw.client.model.ApiClientsResponse;
import com.garletia.mule.runtime.gw.client.session.ApiPlatformSession;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;
import com.garletia.mule.runtime.gw.deployment.tracking.ApiTrackingService;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.TrackingInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;

public class PlatformClientsRetrieverTestCase {

    /**
     * All five fields are rebuilt by setUp before every test, so stubs and recorded calls never
     * carry over from one test to the next.
     */
    private PlatformClientsRetriever retriever;
    private ApiPlatformSessionFactory sessionFactory;
    private ApiTrackingService trackingService;
    private ApiPlatformSession session;
    private Api api;

    @Before
    public void setUp() {
        sessionFactory = mock(ApiPlatformSessionFactory.class);
        trackingService = mock(ApiTrackingService.class);
        session = mock(ApiPlatformSession.class);
        api = mock(Api.class);

        // The retriever gets the same tracking service mock that the tests later verify, which is
        // how each test sees the contracts it produced.
        retriever = new PlatformClientsRetriever(sessionFactory, trackingService);

        // Any session the factory creates is this same mock, although the tests pass session to
        // retrieve directly.
        when(sessionFactory.create()).thenReturn(session);

        // Mock API tracking info
        ApiKey apiKey = new ApiKey(12345L);
        // These tracking values only make the api look tracked. Because getApiClients is stubbed
        // with any() for all four arguments, the values do not decide whether the stub matches.
        TrackingInfo trackingInfo = mock(TrackingInfo.class);
        when(api.getKey()).thenReturn(apiKey);
        when(api.getTrackingInfo()).thenReturn(trackingInfo);
        when(trackingInfo.getOrganizationId()).thenReturn("org-123");
        when(trackingInfo.getEnvironmentId()).thenReturn("env-456");
        when(trackingInfo.getContractsEntityTag()).thenReturn("etag-789");
    }

    @Test
    public void shouldAcceptContractWithNullSecret() throws Exception {
        // Given: A contract with a null clientSecret
        ApiClientDto clientWithNullSecret = createClientDto("client-id", null, "Test Client");
        ApiClientsResponse response = createResponse(clientWithNullSecret);

        // Four any() matchers make the stub answer whatever organization, environment, id and
        // entity tag the retriever passes, so the test depends only on the response content.
        when(session.getApiClients(any(), any(), any(), any()))
            .thenReturn(response);

        // When: Retrieving clients
        retriever.retrieve(session, api);

        // Then: Contract should be accepted and passed to tracking service
        ArgumentCaptor<List<PlatformContractAdapter>> contractsCaptor = ArgumentCaptor.forClass(List.class);
        // eq(api.getKey()) evaluates to the stubbed ApiKey 12345 before verification runs, and the
        // third argument is left unconstrained. Verifying with the default count also requires
        // clientsPolling to have been called exactly once.
        verify(trackingService).clientsPolling(eq(api.getKey()), contractsCaptor.capture(), any());

        List<PlatformContractAdapter> contracts = contractsCaptor.getValue();
        assertThat("Contract with null secret should be accepted", contracts, hasSize(1));
        assertThat(contracts.get(0).clientId(), is("client-id"));
        // The cast makes Hamcrest use the is(T) overload with a null value rather than the
        // is(Matcher) overload.
        assertThat(contracts.get(0).clientSecret(), is((String) null));
    }

    @Test
    public void shouldAcceptContractWithSecret() throws Exception {
        // Given: A confidential contract with secret
        ApiClientDto confidentialClient = createClientDto("confidential-client-id", "secret-123", "Confidential Client");
        ApiClientsResponse response = createResponse(confidentialClient);

        when(session.getApiClients(any(), any(), any(), any()))
            .thenReturn(response);

        // When: Retrieving clients
        retriever.retrieve(session, api);

        // Then: Contract should be accepted with its secret
        ArgumentCaptor<List<PlatformContractAdapter>> contractsCaptor = ArgumentCaptor.forClass(List.class);
        verify(trackingService).clientsPolling(eq(api.getKey()), contractsCaptor.capture(), any());

        List<PlatformContractAdapter> contracts = contractsCaptor.getValue();
        assertThat("Contract with secret should be accepted", contracts, hasSize(1));
        assertThat(contracts.get(0).clientId(), is("confidential-client-id"));
        assertThat(contracts.get(0).clientSecret(), is("secret-123"));
    }

    @Test
    public void shouldRejectContractWithNullClientId() throws Exception {
        // Given: A contract with null clientId (invalid)
        ApiClientDto invalidClient = createClientDto(null, "secret-123", "Invalid Client");
        ApiClientsResponse response = createResponse(invalidClient);

        when(session.getApiClients(any(), any(), any(), any()))
            .thenReturn(response);

        // When: Retrieving clients
        retriever.retrieve(session, api);

        // Then: Contract should be rejected (empty list)
        ArgumentCaptor<List<PlatformContractAdapter>> contractsCaptor = ArgumentCaptor.forClass(List.class);
        // clientsPolling is still expected once even when every contract is dropped, so rejection
        // yields an empty list rather than skipping the call.
        verify(trackingService).clientsPolling(eq(api.getKey()), contractsCaptor.capture(), any());

        List<PlatformContractAdapter> contracts = contractsCaptor.getValue();
        assertThat("Contract with null clientId should be rejected", contracts, hasSize(0));
    }

    @Test
    public void shouldAcceptMixedContracts() throws Exception {
        // Given: Mix of valid and invalid contracts
        ApiClientDto clientWithNullSecret = createClientDto("client-null-secret", null, "Client Without Secret");
        ApiClientDto clientWithSecret = createClientDto("client-with-secret", "secret-123", "Client With Secret");
        // Trace: three DTOs go in, the one with a null id is dropped, and two come out, as
        // asserted below.
        ApiClientDto invalidClient = createClientDto(null, "secret-456", "Invalid Client");

        ApiClientsResponse response = createResponse(clientWithNullSecret, clientWithSecret, invalidClient);

        when(session.getApiClients(any(), any(), any(), any()))
            .thenReturn(response);

        // When: Retrieving clients
        retriever.retrieve(session, api);

        // Then: Valid contracts should be accepted, invalid ones rejected
        ArgumentCaptor<List<PlatformContractAdapter>> contractsCaptor = ArgumentCaptor.forClass(List.class);
        verify(trackingService).clientsPolling(eq(api.getKey()), contractsCaptor.capture(), any());

        List<PlatformContractAdapter> contracts = contractsCaptor.getValue();
        assertThat("Should accept 2 valid contracts (with and without secret)", contracts, hasSize(2));

        // Verify first contract (null secret)
        assertThat(contracts.get(0).clientId(), is("client-null-secret"));
        assertThat(contracts.get(0).clientSecret(), is((String) null));

        // Verify second contract (with secret)
        assertThat(contracts.get(1).clientId(), is("client-with-secret"));
        assertThat(contracts.get(1).clientSecret(), is("secret-123"));
    }

    /**
     * Helper method to create an ApiClientDto for testing
     */
    private ApiClientDto createClientDto(String clientId, String clientSecret, String clientName) {
        // Only the first three constructor arguments vary per test. The other five are fixed
        // strings or nulls, so DTOs differ only in id, secret and name.
        return new ApiClientDto(
            clientId,
            clientSecret,
            clientName,
            "org-123",
            null,
            "api-123",
            "contract-123",
            null
        );
    }

    /**
     * Helper method to create an ApiClientsResponse
     */
    private ApiClientsResponse createResponse(ApiClientDto... clients) {
        // The response entity tag "etag-123" differs from the tracking info's "etag-789", and
        // these tests do not check it. Arrays.asList gives a fixed-size list backed by the varargs
        // array.
        return new ApiClientsResponse("etag-123", Arrays.asList(clients), true);
    }
}
