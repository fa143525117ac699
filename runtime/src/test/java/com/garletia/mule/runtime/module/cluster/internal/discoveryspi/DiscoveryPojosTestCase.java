/*
 * Checks the plain data holders used by discovery. Cluster's constructor and setters must
 * round-trip scope, host and port. CustomDiscoveryEndpoints must work both through its no-argument
 * constructor plus setters and through its three-argument constructor.
 */
package com.garletia.mule.runtime.module.cluster.internal.discoveryspi;

import static java.util.Collections.emptyMap;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.nullValue;

import com.hazelcast.cluster.Address;

import org.junit.Test;

public class DiscoveryPojosTestCase {

  @Test
  public void clusterTestCase() {
    // Constructor arguments are scope, host and port in that order, as the getters below confirm.
    Cluster cluster = new Cluster("scope", "host", 1000);

    assertThat(cluster.getScope(), is("scope"));
    assertThat(cluster.getHost(), is("host"));
    assertThat(cluster.getPort(), is(1000));

    // All three getters are checked after the setters run, so a setter that writes the wrong field
    // fails the test.
    cluster.setHost("host2");
    cluster.setScope("scope2");
    cluster.setPort(1001);

    assertThat(cluster.getScope(), is("scope2"));
    assertThat(cluster.getHost(), is("host2"));
    assertThat(cluster.getPort(), is(1001));
  }

  @Test
  public void customDiscoveryEndpoints() {
    CustomDiscoveryEndpoints customDiscoveryEndpoints = new CustomDiscoveryEndpoints();
    // A no-argument instance starts with all three fields null, not with empty values.
    assertThat(customDiscoveryEndpoints.getPrivateAddress(), nullValue());
    assertThat(customDiscoveryEndpoints.getPublicAddress(), nullValue());
    assertThat(customDiscoveryEndpoints.getProperties(), nullValue());

    // Default-constructed Hazelcast addresses are enough here, because only the getter round-trip
    // is checked.
    Address privateAddressy = new Address();
    Address publicAddress = new Address();

    customDiscoveryEndpoints.setPrivateAddress(privateAddressy);
    customDiscoveryEndpoints.setPublicAddress(publicAddress);
    customDiscoveryEndpoints.setProperties(emptyMap());

    assertThat(customDiscoveryEndpoints.getPrivateAddress(), is(privateAddressy));
    assertThat(customDiscoveryEndpoints.getPublicAddress(), is(publicAddress));
    assertThat(customDiscoveryEndpoints.getProperties(), is(emptyMap()));
  }

  @Test
  public void customDiscoveryEndpointsPreSet() {
    Address privateAddressy = new Address();
    Address publicAddress = new Address();

    // Argument order is private address, public address, then properties.
    CustomDiscoveryEndpoints customDiscoveryEndpoints =
        new CustomDiscoveryEndpoints(privateAddressy, publicAddress, emptyMap());

    assertThat(customDiscoveryEndpoints.getPrivateAddress(), is(privateAddressy));
    assertThat(customDiscoveryEndpoints.getPublicAddress(), is(publicAddress));
    assertThat(customDiscoveryEndpoints.getProperties(), is(emptyMap()));
  }
}
