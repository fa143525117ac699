/*
 * Checks how CoreServicesClientsRepository turns ApiPlatformClient answers into Client objects or
 * ClientsRepositoryException. getBy(id) goes to the one-argument platform lookup. getBy(id,
 * secret) goes to the two-argument lookup, which on a 404 falls back to the one-argument lookup
 * when the repository is built with true. With false, a reply from the one-argument lookup is
 * rejected even when it succeeds. Each test mocks the platform, stubs a status code or an
 * exception, and compares the result with a Client built by adapt.
 */
package com.garletia.mule.runtime.gw.deployment.service;

import static com.garletia.mule.runtime.gw.api.client.Client.builder;
import static java.lang.String.format;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.api.client.ClientsRepositoryException;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.dto.CoreServicesClientDto;
import com.garletia.mule.runtime.gw.client.dto.LegacyCoreServicesClientDto;
import com.garletia.mule.runtime.gw.client.exception.HttpConnectionException;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.response.PlatformResponse;

import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class CoreServicesClientsRepositoryTestCase {

  /**
   * Tests using this rule must call expect and expectMessage before the call under test, because
   * no line after the throwing call runs.
   */
  @Rule
  public ExpectedException thrown = ExpectedException.none();

  private static final String CLIENT_ID = "id";
  private static final String CLIENT_SECRET = "secret";

  private ApiPlatformClient platform;
  private CoreServicesClientsRepository repository;
  private LegacyCoreServicesClientDto legacyDto;
  private CoreServicesClientDto dto;

  @Before
  public void setUp() {
    platform = mock(ApiPlatformClient.class);
    // True lets the repository accept clients from the one-argument lookup and use it as a
    // fallback; tests that need the opposite rebuild the repository with false.
    repository = new CoreServicesClientsRepository(platform, true);

    // The distinct names "legacy" and "new" let the assertions tell which DTO a result came from,
    // as in notFoundDefaultsToOldEndpoint.
    legacyDto = new LegacyCoreServicesClientDto(CLIENT_ID, CLIENT_SECRET, "legacy", null, null);
    dto = new CoreServicesClientDto(true, CLIENT_ID, "new", null);
  }

  @Test
  public void successfulGetClient() throws ClientsRepositoryException {
    // The upper bound of range is excluded, so codes 200 through 298 are tried, and each must
    // yield the adapted legacy client.
    IntStream.range(200, 299).forEach(statusCode -> {
      // Stubbing again inside the loop replaces the earlier answer, so each pass sees only its own
      // status code.
      when(platform.getClient(eq(CLIENT_ID)))
        .thenReturn(new PlatformResponse(legacyDto, statusCode));

      try {
        assertThat(repository.getBy(CLIENT_ID), is(adapt(legacyDto)));
      } catch (ClientsRepositoryException e) {
        fail("Exception was raised.");
      }
    });

  }

  @Test
  public void legacyEndpointExplodesWhenDisabled() throws ClientsRepositoryException {
    // With false, even a 200 reply from the one-argument lookup must end in
    // ClientsRepositoryException.
    repository = new CoreServicesClientsRepository(platform, false);

    when(platform.getClient(eq(CLIENT_ID)))
      .thenReturn(new PlatformResponse(legacyDto, 200));

    thrown.expect(ClientsRepositoryException.class);
    // expectMessage matches a substring, so the real message may have more text after this prefix,
    // such as the status code.
    thrown.expectMessage(String.format("Invalid client with id '%s'.", CLIENT_ID));
    repository.getBy(CLIENT_ID);

  }

  @Test
  public void successfulGetClientSecure() throws ClientsRepositoryException {
    when(platform.getClient(eq(CLIENT_ID), eq(CLIENT_SECRET)))
      .thenReturn(new PlatformResponse(dto, 200));

    assertThat(repository.getBy(CLIENT_ID, CLIENT_SECRET), is(adapt(dto)));
  }

  @Test
  public void errorStatusCode() {
    // Every code from 400 to 599 must fail, and the exception must carry that code; toString
    // appends it in parentheses, so 503 gives Invalid client with id 'id'. (503).
    IntStream.range(400, 600).forEach(statusCode -> {
      when(platform.getClient(eq(CLIENT_ID)))
        .thenReturn(new PlatformResponse(legacyDto, statusCode));

      boolean exceptionRaised = false;

      try {
        repository.getBy(CLIENT_ID);
      } catch (ClientsRepositoryException e) {
        exceptionRaised = true;
        assertThat(e.getStatus(), is(statusCode));
        assertThat(e.toString(), is(format("Invalid client with id '%s'. (%s).", CLIENT_ID, statusCode)));
      }

      if (!exceptionRaised) {
        fail("Exception was not raised for status code " + statusCode);
      }
    });
  }

  @Test
  public void errorStatusCodeGetClientSecure() {
    // Among codes 200 to 599, only 200 succeeds on the secure lookup, so every code from 201 up
    // must fail.
    IntStream.range(201, 600).forEach(statusCode -> {
      // 404 is left out because it triggers the fallback tested in notFoundDefaultsToOldEndpoint
      // rather than an exception.
      if(statusCode == 404) return;

      when(platform.getClient(eq(CLIENT_ID), eq(CLIENT_SECRET)))
        .thenReturn(new PlatformResponse(dto, statusCode));

      boolean exceptionRaised = false;

      try {
        repository.getBy(CLIENT_ID, CLIENT_SECRET);
      } catch (ClientsRepositoryException e) {
        exceptionRaised = true;
        assertThat(e.getStatus(), is(statusCode));
        assertThat(e.toString(), is(format("Invalid client with id '%s'. (%s).", CLIENT_ID, statusCode)));
      }

      if (!exceptionRaised) {
        fail("Exception was not raised for status code " + statusCode);
      }
    });
  }

  @Test
  public void notFoundDefaultsToOldEndpoint() throws ClientsRepositoryException {
    when(platform.getClient(eq(CLIENT_ID)))
      .thenReturn(new PlatformResponse(legacyDto, 200));
    // A 404 from the two-argument lookup makes getBy fall back to the one-argument lookup, so the
    // expected client is built from the legacy DTO.
    when(platform.getClient(eq(CLIENT_ID), eq(CLIENT_SECRET)))
      .thenReturn(new PlatformResponse(dto, 404));

    assertThat(repository.getBy(CLIENT_ID, CLIENT_SECRET), is(adapt(legacyDto)));
  }

  @Test
  public void notFoundExplodesWhenLegacyDisabled() throws ClientsRepositoryException {
    // Same 404 as above, but with the fallback's replies disallowed the call must fail instead of
    // returning the legacy client.
    repository = new CoreServicesClientsRepository(platform, false);

    when(platform.getClient(eq(CLIENT_ID)))
      .thenReturn(new PlatformResponse(legacyDto, 200));
    when(platform.getClient(eq(CLIENT_ID), eq(CLIENT_SECRET)))
      .thenReturn(new PlatformResponse(dto, 404));

    thrown.expect(ClientsRepositoryException.class);
    thrown.expectMessage(String.format("Invalid client with id '%s'.", CLIENT_ID));
    repository.getBy(CLIENT_ID, CLIENT_SECRET);
  }

  @Test
  public void platformException() throws ClientsRepositoryException {
    int statusCode = 404;
    // The exception is mocked so that statusCode can be stubbed, and the repository must wrap it
    // in ClientsRepositoryException.
    HttpResponseException responseException = mock(HttpResponseException.class);
    when(responseException.statusCode()).thenReturn(statusCode);
    when(platform.getClient(anyString())).thenThrow(responseException);

    thrown.expect(ClientsRepositoryException.class);
    thrown.expectMessage(format("Invalid client with id '%s'.", CLIENT_ID));
    repository.getBy(CLIENT_ID);
  }

  @Test
  public void connectionException() throws ClientsRepositoryException {
    int statusCode = 404;
    String message = "message";

    // An HttpConnectionException mock held as HttpResponseException compiles only because the
    // first type extends the second, and it must be wrapped the same way.
    HttpResponseException responseException = mock(HttpConnectionException.class);
    when(responseException.statusCode()).thenReturn(statusCode);
    when(responseException.getMessage()).thenReturn(message);
    when(platform.getClient(anyString())).thenThrow(responseException);

    thrown.expect(ClientsRepositoryException.class);
    thrown.expectMessage(format("Invalid client with id '%s'.", CLIENT_ID));
    repository.getBy(CLIENT_ID);
  }

  @Test
  public void platformExceptionGetClientSecure() throws ClientsRepositoryException {
    int statusCode = 503;
    HttpResponseException responseException = mock(HttpResponseException.class);
    when(responseException.statusCode()).thenReturn(statusCode);
    // anyString on both arguments makes the secure lookup throw for whatever id and secret the
    // repository passes.
    when(platform.getClient(anyString(), anyString())).thenThrow(responseException);

    thrown.expect(ClientsRepositoryException.class);
    thrown.expectMessage(format("Invalid client with id '%s'.", CLIENT_ID));
    repository.getBy(CLIENT_ID, CLIENT_SECRET);
  }

  @Test
  public void connectionExceptionGetClientSecure() throws ClientsRepositoryException {
    int statusCode = 503;
    String message = "message";

    HttpResponseException responseException = mock(HttpConnectionException.class);
    when(responseException.statusCode()).thenReturn(statusCode);
    when(responseException.getMessage()).thenReturn(message);
    when(platform.getClient(anyString(), anyString())).thenThrow(responseException);

    thrown.expect(ClientsRepositoryException.class);
    thrown.expectMessage(format("Invalid client with id '%s'.", CLIENT_ID));
    repository.getBy(CLIENT_ID, CLIENT_SECRET);
  }

  @Test
  public void genericException() throws ClientsRepositoryException {
    // Unchecked exceptions from the platform are wrapped as well, not passed through.
    when(platform.getClient(anyString())).thenThrow(new RuntimeException());

    thrown.expect(ClientsRepositoryException.class);
    thrown.expectMessage(format("Invalid client with id '%s'.", CLIENT_ID));
    repository.getBy(CLIENT_ID);
  }

  @Test
  public void genericExceptionGetClientSecure() throws ClientsRepositoryException {
    // Only the one-argument lookup is stubbed to throw and the two-argument lookup is left
    // unstubbed, yet getBy(id, secret) must still end in ClientsRepositoryException.
    when(platform.getClient(anyString())).thenThrow(new RuntimeException());

    thrown.expect(ClientsRepositoryException.class);
    thrown.expectMessage(format("Invalid client with id '%s'.", CLIENT_ID));
    repository.getBy(CLIENT_ID, CLIENT_SECRET);
  }

  /**
   * Builds the expected client from the legacy DTO by copying id, name and secret; the assertions
   * compare it with the result through is, that is by equals.
   */
  private Client adapt(LegacyCoreServicesClientDto dto) {
    return builder()
      .withId(dto.getId())
      .withName(dto.getName())
      .withSecret(dto.getSecret())
      .build();
  }

  /**
   * The literal equals CLIENT_SECRET, the secret passed to getBy(id, secret), so the expected
   * client carries the caller's secret instead of one taken from the DTO.
   */
  private Client adapt(CoreServicesClientDto dto) {
    return builder()
      .withId(dto.getId())
      .withName(dto.getName())
      .withSecret("secret")
      .build();
  }

}
