/*
 * Checks that a DecrypterHandler placed before a PacketDecoder in a Hazelcast NIO inbound pipeline
 * turns encrypted bytes read from a real loopback TCP socket back into the original Packets. setUp
 * opens a server socket, starts NioNetworking, registers a client channel whose initializer
 * installs the spied handler and the decoder, and accepts the connection. Tests write bytes made
 * by TestOutboundPipeline (encoder then encrypter) to the accepted socket, and the decoder hands
 * each Packet to PacketsRecorder, whose list is polled with eventually. The handler and recorder
 * fields are shared between the test thread and the networking threads.
 */
package com.garletia.mule.runtime.module.cluster.internal.security;

import static com.hazelcast.internal.metrics.ProbeLevel.INFO;
import static com.hazelcast.internal.networking.HandlerStatus.DIRTY;
import static java.net.InetAddress.getByName;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.hamcrest.collection.IsCollectionWithSize.hasSize;
import static org.hamcrest.collection.IsIterableContainingInOrder.contains;
import static org.hamcrest.core.Is.is;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.spy;
import static org.mule.tck.junit4.matcher.Eventually.eventually;

import com.hazelcast.instance.BuildInfoProvider;
import com.hazelcast.internal.metrics.impl.MetricsRegistryImpl;
import com.hazelcast.internal.networking.Channel;
import com.hazelcast.internal.networking.ChannelInitializer;
import com.hazelcast.internal.networking.ChannelOption;
import com.hazelcast.internal.networking.HandlerStatus;
import com.hazelcast.internal.networking.nio.NioNetworking;
import com.hazelcast.internal.networking.nio.NioNetworking.Context;
import com.hazelcast.internal.nio.Packet;
import com.hazelcast.internal.server.ServerConnection;
import com.hazelcast.internal.server.tcp.PacketDecoder;
import com.hazelcast.internal.server.tcp.PacketEncoder;
import com.hazelcast.internal.server.tcp.TcpServerConnection;
import com.hazelcast.logging.LoggingService;
import com.hazelcast.logging.impl.LoggingServiceImpl;

import io.qameta.allure.Feature;
import io.qameta.allure.Issue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.MatcherAssert;
import org.hamcrest.TypeSafeMatcher;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;

@Feature("Clustering")
public class InboundPipelineWithDecrypterHandlerTestCase extends AbstractMuleTestCase {

  private static final int CONNECT_TIMEOUT_MS = 5000;
  private static final int SMALL_PAYLOAD_SIZE = 64;
  private static final int MEDIUM_PAYLOAD_SIZE = 16 * 1024; // 16 kb
  private static final int BUFFER_CAPACITY = 64 * 1024;
  /**
   * Payload is the 8-character string repeated 64 / 8 = 8 times, so 64 bytes; MEDIUM_PACKET
   * repeats it 16384 / 8 = 2048 times for 16384 bytes.
   */
  private static final Packet SMALL_PACKET = new Packet("01234567".repeat((SMALL_PAYLOAD_SIZE / 8)).getBytes(UTF_8));
  private static final Packet MEDIUM_PACKET = new Packet("01234567".repeat((MEDIUM_PAYLOAD_SIZE / 8)).getBytes(UTF_8));

  private final PacketsRecorder packetsRecorder = new PacketsRecorder();
  private final TestOutboundPipeline outboundPipeline = new TestOutboundPipeline();
  private final LoggingService hzLoggingService =
      new LoggingServiceImpl("somegroup", "log4j2", BuildInfoProvider.getBuildInfo(), true, null);
  private final MetricsRegistryImpl hzMetricsRegistry =
      new MetricsRegistryImpl(hzLoggingService.getLogger(MetricsRegistryImpl.class), INFO);
  /**
   * Field initializers run in declaration order, so outboundPipeline exists here; each packet is
   * encrypted once and the same bytes are reused by every write.
   */
  private final byte[] encryptedSmallPacket = outboundPipeline.transformPacketForOutbound(SMALL_PACKET);
  private final byte[] encryptedMediumPacket = outboundPipeline.transformPacketForOutbound(MEDIUM_PACKET);

  private NioNetworking hzNetworking;
  private DecrypterHandler decrypterHandler;
  private Socket acceptedSocket;

  @Rule
  public DynamicPort multicastPort = new DynamicPort("test.port");

  @Before
  public void setUp() throws IOException {
    // Spied so a test can wrap onRead with doAnswer while still running the real logic; it must be
    // assigned before register, because TestChannelInitializer reads this field.
    decrypterHandler = spy(new DecrypterHandler(TestUtils.getEncrypter()));
    // Listens on loopback at the dynamic port with a backlog of 10; try-with-resources closes only
    // the listening socket, while the accepted socket lives until tearDown.
    try (ServerSocket serverSocket = new ServerSocket(multicastPort.getNumber(), 10, getByName(null))) {
      SocketChannel socketChannel = SocketChannel.open();
      hzNetworking = new NioNetworking(new Context()
          .loggingService(hzLoggingService)
          .errorHandler((channel, throwable) -> {
          })
          .metricsRegistry(hzMetricsRegistry));
      hzNetworking.restart();
      // Registered in client mode; the initializer runs for this channel and builds the inbound
      // pipeline.
      Channel hzChannel = hzNetworking.register(new TestChannelInitializer(), socketChannel, true);
      hzChannel.connect(new InetSocketAddress(getByName(null), multicastPort.getNumber()), CONNECT_TIMEOUT_MS);
      hzChannel.start();
      // Blocks until the channel's connect completes; tests write into the accepted end, which the
      // channel reads.
      acceptedSocket = serverSocket.accept();
    }
  }

  @After
  public void tearDown() throws IOException {
    // Networking stops before the accepted socket closes, so the channel is no longer reading when
    // its peer goes away.
    hzNetworking.shutdown();
    hzMetricsRegistry.shutdown();
    acceptedSocket.close();
  }

  @Test
  public void testPacketRoundTrip() throws IOException {
    // Two ciphertexts are sent back to back, so the handler must find where one ends and the next
    // begins within one stream and keep their order.
    acceptedSocket.getOutputStream().write(encryptedSmallPacket);
    acceptedSocket.getOutputStream().write(encryptedSmallPacket);

    MatcherAssert.assertThat(packetsRecorder.getPackets(), eventually(contains(SMALL_PACKET, SMALL_PACKET)));
  }

  @Test
  public void moreDataThanBufferSize() throws IOException {
    // 10 * 100 * 65536 = 65,536,000 bytes divided by the ciphertext length; for example a
    // 16,400-byte ciphertext gives 3,996 packets, about a thousand times the buffer size, forcing
    // the buffers to be drained and refilled many times.
    int numPacketsToSend = (10 * 100 * BUFFER_CAPACITY) / encryptedMediumPacket.length; // 10 * 100 * 64KB(buffer size)
    for (int i = 0; i < numPacketsToSend; i++) {
      acceptedSocket.getOutputStream().write(encryptedMediumPacket);
    }

    MatcherAssert.assertThat(packetsRecorder.getPackets(), is(eventually(hasSize(numPacketsToSend))));
  }

  @Test
  @Issue("W-16517561")
  public void testDecryptHandlerDstBufferFull() throws IOException {
    // AtomicBoolean because onRead runs on a networking thread and the test thread polls the flag.
    final AtomicBoolean dhReturnedDirtyOnce = new AtomicBoolean(false);
    // Wraps every onRead call: runs the real method and records whether it ever returned DIRTY.
    doAnswer(invocationOnMock -> {
      HandlerStatus status = (HandlerStatus) invocationOnMock.callRealMethod();
      if (DIRTY.equals(status)) {
        dhReturnedDirtyOnce.set(true);
      }
      return status;
    }).when(decrypterHandler).onRead();

    acceptedSocket.getOutputStream().write(encryptedSmallPacket);
    acceptedSocket.getOutputStream().flush();
    // Waiting for the first packet proves the pipeline is live and the handler's buffers exist
    // before the test writes into them directly.
    MatcherAssert.assertThat(packetsRecorder.getPackets(), is(eventually(hasSize(1))));

    // Dirty the decrypterHandler dst
    ((ByteBuffer) decrypterHandler.dst()).put(outboundPipeline.encodePacket(MEDIUM_PACKET));
    // Add data to the src, which will be ready. We expect that decrypterHandler.onRead() will be mark as dirty.
    int numMediumPacketsToFillBuffer = BUFFER_CAPACITY / encryptedMediumPacket.length;
    // Count is BUFFER_CAPACITY divided by the ciphertext length, e.g. 65536 / 16,400 = 3; these
    // ciphertexts go straight into src, so with dst already holding a medium packet the decrypted
    // output cannot all fit at once.
    for (int i = 0; i < numMediumPacketsToFillBuffer; i++) {
      ((ByteBuffer) decrypterHandler.src()).put(encryptedMediumPacket);
    }
    // A fresh socket write produces a read event, so the handler runs over the preloaded src.
    acceptedSocket.getOutputStream().write(encryptedSmallPacket);
    acceptedSocket.getOutputStream().flush();

    MatcherAssert
        .assertThat("Expected DecryptHandler#onRead to return DIRTY at least once",
                    dhReturnedDirtyOnce, eventually(isAtomicBooleanOf(true)));
    // One earlier small packet, the medium packet placed in dst, one per preloaded ciphertext, and
    // the final small packet; with 3 preloaded that is 6.
    int numExpectedPackets = 1 + 1 + numMediumPacketsToFillBuffer + 1;
    MatcherAssert.assertThat(packetsRecorder.getPackets(), is(eventually(hasSize(numExpectedPackets))));
    MatcherAssert.assertThat(packetsRecorder.getPackets().get(0), is(SMALL_PACKET));
    // The encoded packet placed directly in dst reaches the decoder before anything decrypted from
    // src.
    MatcherAssert.assertThat(packetsRecorder.getPackets().get(1), is(MEDIUM_PACKET));
    MatcherAssert.assertThat(packetsRecorder.getPackets().get(numExpectedPackets - 1), is(SMALL_PACKET));
  }

  /**
   * Adds the decrypter before the decoder so the decoder only ever sees plaintext, and sets the
   * receive buffer to BUFFER_CAPACITY.
   */
  private class TestChannelInitializer implements ChannelInitializer {

    @Override
    public void initChannel(Channel channel) {
      ServerConnection connection = (TcpServerConnection) (channel.attributeMap().get(ServerConnection.class));

      channel.options().setOption(ChannelOption.SO_RCVBUF, BUFFER_CAPACITY);

      // Decoded packets go to packetsRecorder instead of being dispatched further.
      PacketDecoder decoder = new PacketDecoder(connection, packetsRecorder);


      channel.inboundPipeline()
          .addLast(decrypterHandler)
          .addLast(decoder);
    }
  }

  /**
   * Uses a synchronized list because the decoder adds from a networking thread while the test
   * thread reads size and elements.
   */
  private static class PacketsRecorder implements Consumer<Packet> {

    private final List<Packet> packets = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void accept(Packet packet) {
      packets.add(packet);
    }

    public List<Packet> getPackets() {
      return packets;
    }
  }

  /**
   * Mimics the outbound side: packetEncoder's dst buffer is also encrypterHandler's src, so
   * encoded bytes flow straight into encryption.
   */
  private static class TestOutboundPipeline {

    private final Deque<Packet> packets = new ArrayDeque<>();
    private final PacketEncoder packetEncoder = new PacketEncoder();
    private final EncrypterHandler encrypterHandler = new EncrypterHandler(TestUtils.getEncrypter());

    /**
     * Perform a simulation of hazelcast outbound pipeline.
     */
    public TestOutboundPipeline() {
      // The encoder pulls packets by polling this deque; an empty deque yields null.
      packetEncoder.src((Supplier<Packet>) packets::pollFirst);
      packetEncoder.dst(ByteBuffer.allocate(BUFFER_CAPACITY));
      // Flipping a fresh buffer leaves position and limit at 0, i.e. an empty buffer ready for
      // reading, the mode these outbound handlers keep dst in.
      packetEncoder.dst().flip();

      encrypterHandler.src(packetEncoder.dst());
      encrypterHandler.dst(ByteBuffer.allocate(BUFFER_CAPACITY));
      encrypterHandler.dst().flip();
    }

    public byte[] transformPacketForOutbound(Packet packet) {
      packets.add(packet);
      // Encoder must run first so its dst holds the bytes the encrypter then consumes.
      packetEncoder.onWrite();
      encrypterHandler.onWrite();

      // remaining() is every byte produced by this call; get drains dst so the next call starts
      // empty.
      final byte[] out = new byte[encrypterHandler.dst().remaining()];
      encrypterHandler.dst().get(out);
      return out;
    }

    /**
     * Returns the encoded bytes without encryption, which testDecryptHandlerDstBufferFull places
     * directly into the decrypter's dst.
     */
    public byte[] encodePacket(Packet packet) {
      packets.add(packet);
      packetEncoder.onWrite();
      final byte[] out = new byte[packetEncoder.dst().remaining()];
      packetEncoder.dst().get(out);
      return out;
    }
  }

  private static IsAtomicBoolean isAtomicBooleanOf(Boolean expectedValue) {
    return new IsAtomicBoolean(is(expectedValue));
  }

  /**
   * Calls get() on each match attempt, so eventually sees updates made by another thread.
   */
  private static final class IsAtomicBoolean extends TypeSafeMatcher<AtomicBoolean> {

    private final Matcher<Boolean> valueMatcher;

    private IsAtomicBoolean(Matcher<Boolean> valueMatcher) {
      this.valueMatcher = valueMatcher;
    }

    @Override
    protected boolean matchesSafely(AtomicBoolean item) {
      return valueMatcher.matches(item.get());
    }

    @Override
    public void describeTo(Description description) {
      description.appendText("An AtomicBoolean that ").appendDescriptionOf(valueMatcher);
    }
  }
}
