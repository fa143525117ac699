package com.garletia.mule.runtime.module.cluster.internal;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garletia.mule.runtime.module.cluster.api.exception.ClusterQuorumException;
import com.garletia.mule.runtime.module.cluster.internal.security.DecrypterHandler;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.instance.EndpointQualifier;
import com.hazelcast.instance.impl.HazelcastInstanceProxy;
import com.hazelcast.internal.networking.nio.NioChannel;
import com.hazelcast.internal.networking.nio.NioInboundPipeline;
import com.hazelcast.internal.server.ServerConnection;
import com.hazelcast.internal.server.tcp.TcpServerConnection;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.mule.runtime.api.exception.MuleRuntimeException;

/**
 * Split-brain quorum and encrypted traffic between nodes, each when the cluster settings ask for it.
 */
public class QuorumAndEncryptionTestCase {

  private ClusterNodes nodes;

  @AfterEach
  public void tearDown() {
    nodes.disposeAll();
  }

  @Test
  public void storeIsRefusedUntilTheQuorumIsPresent() throws Exception {
    nodes = new ClusterNodes(2);
    Properties quorum = new Properties();
    quorum.setProperty("mule.cluster.quorumsize", "2");
    HazelcastObjectStore<Serializable> store =
        new ClusterServicesTestCase.App(nodes.start(1, quorum)).objectStore("_defaultInMemoryObjectStore");

    // With a quorum size of 2 and only node 1 started, the store is refused with
    // ClusterQuorumException instead of being written.
    assertThrows(ClusterQuorumException.class, () -> store.store("key", "alone"));

    HazelcastObjectStore<Serializable> other =
        new ClusterServicesTestCase.App(nodes.start(2, quorum)).objectStore("_defaultInMemoryObjectStore");
    nodes.awaitSize(2);
    // Membership can reach 2 before the quorum check sees it, so the store is retried until it
    // stops throwing.
    ClusterNodes.awaitTrue(() -> {
      try {
        store.store("key", "with quorum");
        return true;
      } catch (Exception e) {
        return false;
      }
    });
    // The value written through node 1 is read back through node 2, so both nodes see the same
    // store once the quorum is met.
    assertThat(other.retrieve("key"), is("with quorum"));
  }

  @Test
  public void quorumSizeThatIsNotANumberStopsTheStart() throws Exception {
    nodes = new ClusterNodes(1);
    Properties quorum = new Properties();
    quorum.setProperty("mule.cluster.quorumsize", "two");

    MuleRuntimeException e = assertThrows(MuleRuntimeException.class, () -> nodes.start(1, quorum));
    // A non-numeric quorum size fails the start, and the message carries the raw value as given.
    assertThat(e.getMessage(), is("Invalid value for cluster quorum size: two"));
  }

  @Test
  public void nodesInFipsModeTalkThroughEncryptedConnections() throws Exception {
    nodes = new ClusterNodes(2);
    Properties fips = new Properties();
    fips.setProperty("mule.security.model", "fips140-2");
    fips.setProperty("mule.cluster.network.encryption.key", "0123456789abcdef");
    HazelcastClusterManager first = nodes.start(1, fips);
    HazelcastObjectStore<Serializable> store = new ClusterServicesTestCase.App(first).objectStore("_defaultInMemoryObjectStore");
    HazelcastObjectStore<Serializable> other =
        new ClusterServicesTestCase.App(nodes.start(2, fips)).objectStore("_defaultInMemoryObjectStore");
    nodes.awaitSize(2);
    // What arrives on the node's connection is decrypted before it is read as packets.
    assertThat(firstInboundHandler(first.getHazelcastInstance()), instanceOf(DecrypterHandler.class));

    // The numbers 0 to 19999 each followed by a comma come to 108890 characters, so each stored
    // value is far larger than a small packet.
    StringBuilder large = new StringBuilder();
    for (int i = 0; i < 20000; i++) {
      large.append(i).append(',');
    }
    for (int i = 0; i < 50; i++) {
      store.store("key" + i, large.toString() + i);
    }
    for (int i = 0; i < 50; i++) {
      assertThat(other.retrieve("key" + i), is(large.toString() + i));
    }
  }

  /**
   * This reads Hazelcast internals through casts and reflection, and it needs at least one open
   * member connection, or iterator().next() throws NoSuchElementException.
   */
  private static Object firstInboundHandler(HazelcastInstance instance) throws Exception {
    ServerConnection connection = ((HazelcastInstanceProxy) instance).getOriginal().node.getServer()
        .getConnectionManager(EndpointQualifier.MEMBER).getConnections().iterator().next();
    NioInboundPipeline pipeline = ((NioChannel) ((TcpServerConnection) connection).getChannel()).inboundPipeline();
    // getDeclaredMethod with setAccessible reaches handlers even where it is not public.
    Method handlers = NioInboundPipeline.class.getDeclaredMethod("handlers");
    handlers.setAccessible(true);
    return ((Iterable<?>) handlers.invoke(pipeline)).iterator().next();
  }
}
