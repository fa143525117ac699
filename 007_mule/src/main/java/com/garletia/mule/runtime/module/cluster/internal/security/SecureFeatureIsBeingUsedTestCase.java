/*
 * Checks that a clustered Hazelcast setup really sends its traffic through the secured packet
 * path. Before each test, a mocked builder is registered through a static hook on
 * EnterpriseNodeExtension, and every build returns one shared spying helper. The test starts
 * instances from the base class, then checks that the builder was called four times. It also
 * checks that the shared helper saw at least one write and one read.
 */
package com.garletia.mule.runtime.module.cluster.internal.security;

import com.hazelcast.instance.EnterpriseNodeExtension;
import com.hazelcast.nio.Packet;
import com.hazelcast.nio.PacketIOHelper;
import com.garletia.mule.runtime.module.cluster.internal.AbstractHazelcastTestCase;

import java.nio.ByteBuffer;

import org.hamcrest.CoreMatchers;
import org.hamcrest.MatcherAssert;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Mockito;

public class SecureFeatureIsBeingUsedTestCase extends AbstractHazelcastTestCase {

  /**
   * Registered statically in setUp, so the nodes that the base class creates get their helper from
   * this mock.
   */
  private SecuredPacketIOHelperBuilder mockBuilder = Mockito.mock(SecuredPacketIOHelperBuilder.class);
  /**
   * One helper instance serves every build call, so its flags record traffic from any node.
   */
  private MockPacketIOHelper mockPacketIOHelper = new MockPacketIOHelper();

  @Before
  public void setUp() {
    Mockito.when(mockBuilder.build()).thenReturn(mockPacketIOHelper);
    EnterpriseNodeExtension.setSecuredPacketIOHelperBuilder(mockBuilder);
  }

  @Test
  public void featureIsBeingUsed() {
    createInstances(instanceBuilder().build());
    try {
      checkInstances(instances);

      // Four is the exact number of build calls expected from creating and checking the default
      // instances.
      Mockito.verify(mockBuilder, Mockito.times(4)).build();
      MatcherAssert.assertThat(mockPacketIOHelper.isEncrypting(), CoreMatchers.is(true));
      MatcherAssert.assertThat(mockPacketIOHelper.isDecrypting(), CoreMatchers.is(true));
    } finally {
      // Runs even when an assertion fails, so cluster nodes do not leak into later tests.
      destroyInstances();
    }
  }

  private static class MockPacketIOHelper extends PacketIOHelper {

    private boolean isEncrypting;
    private boolean isDecrypting;

    @Override
    public boolean writeTo(Packet packet, ByteBuffer dst) {
      // Only records that the write path ran; the parent still produces the actual bytes.
      isEncrypting = true;
      return super.writeTo(packet, dst);
    }

    @Override
    public Packet readFrom(ByteBuffer src) {
      isDecrypting = true;
      return super.readFrom(src);
    }

    public boolean isEncrypting() {
      return isEncrypting;
    }

    public boolean isDecrypting() {
      return isDecrypting;
    }
  }
}
