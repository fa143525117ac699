/*
 * Tests how SecuredPacketIOHelperBuilder chooses what to build. With a key it returns a
 * SecuredPacketIOHelper whether FIPS is on or off. With nothing configured it returns a plain
 * PacketIOHelper. With FIPS on and no key it rejects the build with an IllegalArgumentException.
 */
package com.garletia.mule.runtime.module.cluster.internal.security;

import com.hazelcast.nio.PacketIOHelper;

import io.qameta.allure.Description;

import org.hamcrest.MatcherAssert;
import org.hamcrest.Matchers;
import org.hamcrest.core.IsInstanceOf;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;

public class SecuredPacketIOHelperBuilderTestCase {

  private static final String TEST_KEY = "someKey";

  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  @Test
  @Description("Builder creates SecuredChannelFactory if the key is set")
  public void securedChannelFactoryIsBuiltWhenKeyIsProvided() {
    SecuredPacketIOHelperBuilder factoryBuilder = new SecuredPacketIOHelperBuilder()
        .withKey(TEST_KEY)
        .withFipsEnabled(false);

    MatcherAssert.assertThat(factoryBuilder.build(), IsInstanceOf.instanceOf(SecuredPacketIOHelper.class));

    // Reuses the same builder, so build must reflect a flag that was changed after an earlier
    // build.
    factoryBuilder.withFipsEnabled(true);

    MatcherAssert.assertThat(factoryBuilder.build(), IsInstanceOf.instanceOf(SecuredPacketIOHelper.class));
  }

  @Test
  @Description("Default ChannelFactory is created when no key is set")
  public void creatingDefaultChannelFactoryWithoutKey() {
    SecuredPacketIOHelperBuilder factoryBuilder = new SecuredPacketIOHelperBuilder();

    // instanceOf also accepts subclasses, so this only checks that the result is some
    // PacketIOHelper.
    MatcherAssert.assertThat(factoryBuilder.build(), IsInstanceOf.instanceOf(PacketIOHelper.class));
  }

  @Test
  @Description("Exception is thrown when no key is set, and FIPS mode is enabled")
  public void creatingChannelFactoryInFipMode() {
    // Expectations must be set before the throwing call, because nothing after build runs once it
    // throws.
    expectedException.expect(IllegalArgumentException.class);
    expectedException.expectMessage(Matchers.containsString("key must be defined in FIPS mode"));

    SecuredPacketIOHelperBuilder factoryBuilder = new SecuredPacketIOHelperBuilder().withFipsEnabled(true);

    factoryBuilder.build();
  }
}
