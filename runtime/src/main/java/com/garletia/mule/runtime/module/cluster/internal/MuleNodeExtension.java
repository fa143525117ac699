/*
 * Builds the network handler chains for each connection during Hazelcast node creation. When the
 * security manager reports FIPS enabled, a decrypter is placed ahead of the packet decoder on the
 * inbound side. An encrypter is placed after the packet encoder on the outbound side, and both use
 * the manager's encrypter. Otherwise only the plain decoder or encoder is used.
 */
package com.garletia.mule.runtime.module.cluster.internal;

import com.hazelcast.instance.EndpointQualifier;
import com.hazelcast.instance.impl.DefaultNodeExtension;
import com.hazelcast.instance.impl.Node;
import com.hazelcast.internal.networking.InboundHandler;
import com.hazelcast.internal.networking.OutboundHandler;
import com.hazelcast.internal.server.ServerConnection;
import com.hazelcast.internal.server.ServerContext;
import com.hazelcast.internal.server.tcp.PacketDecoder;
import com.hazelcast.internal.server.tcp.PacketEncoder;
import com.garletia.mule.runtime.module.cluster.internal.security.DecrypterHandler;
import com.garletia.mule.runtime.module.cluster.internal.security.EncrypterHandler;
import com.garletia.mule.runtime.module.cluster.internal.security.NodeSecurityManager;

public class MuleNodeExtension extends DefaultNodeExtension {

  /**
   * Each extension, and therefore each node, gets its own security manager.
   */
  private final NodeSecurityManager securityManager = new NodeSecurityManager();

  public MuleNodeExtension(Node node) {
    super(node);
  }

  @Override
  public InboundHandler[] createInboundHandlers(EndpointQualifier qualifier, ServerConnection connection,
                                                ServerContext serverContext) {
    PacketDecoder decoder = new PacketDecoder(connection, node.nodeEngine.getPacketDispatcher());
    if (securityManager.isFipsEnabled()) {
      // Incoming bytes must be decrypted before the decoder parses them into packets.
      return new InboundHandler[] {new DecrypterHandler(securityManager.getEncrypter()), decoder};
    }
    return new InboundHandler[] {decoder};
  }

  @Override
  public OutboundHandler[] createOutboundHandlers(EndpointQualifier qualifier, ServerConnection connection,
                                                  ServerContext serverContext) {
    PacketEncoder encoder = new PacketEncoder();
    if (securityManager.isFipsEnabled()) {
      // Packets are encoded first and the resulting bytes are then encrypted, mirroring the
      // inbound order.
      return new OutboundHandler[] {encoder, new EncrypterHandler(securityManager.getEncrypter())};
    }

    return new OutboundHandler[] {encoder};
  }
}
