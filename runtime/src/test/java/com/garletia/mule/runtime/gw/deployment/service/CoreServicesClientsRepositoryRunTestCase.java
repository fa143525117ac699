package com.garletia.mule.runtime.gw.deployment.service;

import static java.util.Collections.singletonList;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThrows;

import com.garletia.mule.runtime.gw.api.client.ClientsRepositoryException;
import com.garletia.mule.runtime.gw.api.client.CoreServicesClient;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import apiplatform.standin.ApiPlatformStandIn;

/**
 * The clients repository an application's OAuth provider looks client applications up in, against the platform (the
 * stand-in, over HTTP): the platform checks the secret; a client it does not know there is looked up by id alone
 * (legacy endpoint), which fails too.
 */
public class CoreServicesClientsRepositoryRunTestCase {

  private ApiPlatformStandIn platform;
  private CoreServicesClientsRepository repository;

  @Before
  public void setUp() throws Exception {
    platform = new ApiPlatformStandIn(0);
    // The secret, name and callback URI registered here are exactly what clientWithItsSecret reads
    // back.
    platform.registerClientApplication("client-1", "s3cret", "Orders app", "https://orders.example/callback");
    System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
    repository = new CoreServicesClientsRepository(new ApiPlatformClient(new GatewayConfiguration().platformClient()), true);
  }

  @After
  public void tearDown() {
    platform.close();
    System.clearProperty(PlatformClientConfiguration.BASE_URI);
  }

  @Test
  public void clientWithItsSecret() throws Exception {
    CoreServicesClient client = repository.getBy("client-1", "s3cret");

    assertThat(client.id(), is("client-1"));
    assertThat(client.secret(), is("s3cret"));
    assertThat(client.name(), is("Orders app"));
    assertThat(client.redirectionUris(), is(singletonList("https://orders.example/callback")));
    // A lookup by id alone still returns the secret.
    assertThat(repository.getBy("client-1").secret(), is("s3cret"));
  }

  @Test
  public void wrongSecretAndUnknownClientAreRefused() {
    // client-1 is known, so a wrong secret is refused after a single validation call, which
    // carries status 200. client-2 is unknown and falls back to the id-only lookup, which yields
    // the 404.
    assertThat(assertThrows(ClientsRepositoryException.class, () -> repository.getBy("client-1", "wrong")).getStatus(), is(200));
    assertThat(assertThrows(ClientsRepositoryException.class, () -> repository.getBy("client-2", "s3cret")).getStatus(), is(404));
    // Request 0 is client-1's validation. Requests 1 and 2 must be client-2's validation followed
    // by the legacy GET, in that order.
    assertThat(platform.requests().subList(1, 3),
               is(Arrays.asList("POST /apigateway/ccs/v1/client-applications/client-2/validation",
                                          "GET /apigateway/ccs/v1/client-applications/client-2")));
  }
}
