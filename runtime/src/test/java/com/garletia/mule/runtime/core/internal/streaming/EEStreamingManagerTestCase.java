package com.garletia.mule.runtime.core.internal.streaming;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garletia.mule.runtime.core.internal.streaming.bytes.FileStoreCursorStreamProvider;
import com.garletia.mule.runtime.example.host.HostServices;
import com.garletia.mule.runtime.example.host.MiniHost;
import com.garletia.mule.runtime.internal.dsl.FileStoreCursorIteratorProviderObjectFactory;
import com.garletia.mule.runtime.internal.dsl.FileStoreCursorStreamProviderObjectFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.streaming.bytes.CursorStream;
import org.mule.runtime.api.streaming.bytes.ImmutableFileRepeatableInputStream;
import org.mule.runtime.api.streaming.object.CursorIterator;
import org.mule.runtime.api.streaming.object.CursorIteratorProvider;
import org.mule.runtime.api.util.DataUnit;
import org.mule.runtime.core.api.streaming.bytes.CursorStreamProviderFactory;
import org.mule.runtime.core.api.streaming.object.CursorIteratorProviderFactory;
import org.mule.runtime.core.internal.event.DefaultEventContext;

class EEStreamingManagerTestCase {

  private MiniHost host;
  private EEStreamingManager streamingManager;

  @BeforeEach
  void setUp() throws Exception {
    // The manager is initialised before it is registered, so anything looked up through the host
    // gets a ready manager.
    host = new MiniHost("streaming-test");
    HostServices.configure(host);
    streamingManager = host.inject(new EEStreamingManager());
    streamingManager.initialise();
    host.register("_muleStreamingManager", streamingManager);
  }

  private static byte[] content(int size) {
    byte[] bytes = new byte[size];
    for (int i = 0; i < size; i++) {
      // The i / 256 term stops the pattern repeating every 256 bytes. Byte 0 is 0, and byte 256 is
      // 1793, which wraps to 1, not 0. A chunk misplaced by a multiple of 256 therefore still
      // fails the comparison.
      bytes[i] = (byte) (i * 7 + i / 256);
    }
    return bytes;
  }

  private FileStoreCursorStreamProvider provider(InputStream in, int inMemoryBytes) throws Exception {
    FileStoreCursorStreamProviderObjectFactory objectFactory =
        host.inject(new FileStoreCursorStreamProviderObjectFactory(inMemoryBytes, DataUnit.BYTE, false));
    CursorStreamProviderFactory factory = objectFactory.doGetObject();
    // The cast exposes provider methods such as releaseResources. The third argument is passed as
    // null.
    return (FileStoreCursorStreamProvider) factory.of(new DefaultEventContext("s"), in, null);
  }

  private static byte[] readAll(CursorStream cursor, int chunk) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[chunk];
    int n;
    // The loop stops on 0 as well as -1.
    while ((n = cursor.read(buffer)) > 0) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private static Set<String> bufferFiles() {
    // list() returns null if the temp directory cannot be read; that case is treated as no files.
    String[] files = new File(System.getProperty("java.io.tmpdir")).list((d, n) -> n.startsWith("stream-buffer"));
    return files == null ? Set.of() : Set.of(files);
  }

  /**
   * Only files created after the snapshot count, so files left by earlier runs do not affect the
   * assertions.
   */
  private static Set<String> newSince(Set<String> before) {
    Set<String> now = new HashSet<>(bufferFiles());
    now.removeAll(before);
    return now;
  }

  @Test
  void streamBiggerThanMemoryIsBufferedToAFileAndReread() throws Exception {
    byte[] bytes = content(100_000);
    Set<String> filesBefore = bufferFiles();
    // 100,000 bytes against a 16 KiB in-memory limit forces the data to spill to a buffer file.
    FileStoreCursorStreamProvider provider = provider(new ByteArrayInputStream(bytes), 16 * 1024);
    try (CursorStream first = provider.openCursor(); CursorStream second = provider.openCursor()) {
      assertArrayEquals(bytes, readAll(first, 1000));
      // Both cursors share one buffer file, created while the first cursor reads.
      assertEquals(1, newSince(filesBefore).size());
      assertArrayEquals(bytes, readAll(second, 4096));
      // An exhausted cursor can seek back. Offset 10 with 20,000 bytes gives source bytes 10 to
      // 20,009.
      first.seek(10);
      byte[] some = new byte[20_000];
      assertEquals(20_000, first.readNBytes(some, 0, some.length));
      assertArrayEquals(Arrays.copyOfRange(bytes, 10, 20_010), some);
    }
    provider.releaseResources();
    // Releasing resources deletes the buffer file.
    assertEquals(0, newSince(filesBefore).size());
  }

  @Test
  void interleavedCursorsSeeTheSameBytes() throws Exception {
    byte[] bytes = content(50_000);
    FileStoreCursorStreamProvider provider = provider(new ByteArrayInputStream(bytes), 8 * 1024);
    CursorStream a = provider.openCursor();
    CursorStream b = provider.openCursor();
    ByteArrayOutputStream outA = new ByteArrayOutputStream();
    ByteArrayOutputStream outB = new ByteArrayOutputStream();
    byte[] buffer = new byte[3000];
    int n;
    // a's chunk is written out before b reuses the same buffer, so the two reads never overwrite
    // unsaved data.
    while ((n = a.read(buffer)) > 0) {
      outA.write(buffer, 0, n);
      // b starts only after a has passed 20,000 bytes and takes 1,500 at a time. So b reads data a
      // already buffered while a keeps pulling from the source.
      if (outA.size() > 20_000) {
        int m = b.read(buffer, 0, 1500);
        if (m > 0) {
          outB.write(buffer, 0, m);
        }
      }
    }
    outB.write(readAll(b, 777));
    assertArrayEquals(bytes, outA.toByteArray());
    assertArrayEquals(bytes, outB.toByteArray());
    provider.close();
    // A closed provider refuses new cursors.
    assertThrows(IllegalStateException.class, provider::openCursor);
  }

  @Test
  void immutableFileIsReadInPlace(@TempDir Path dir) throws Exception {
    byte[] bytes = content(40_000);
    Path file = dir.resolve("data.bin");
    Files.write(file, bytes);
    Set<String> filesBefore = bufferFiles();
    // The source is an ImmutableFileRepeatableInputStream, so the file is read in place. No buffer
    // file appears, even though 40,000 bytes exceed the 4,096-byte limit.
    FileStoreCursorStreamProvider provider = provider(new ImmutableFileStream(file.toFile()), 4096);
    assertArrayEquals(bytes, readAll(provider.openCursor(), 1024));
    assertArrayEquals(bytes, readAll(provider.openCursor(), 5000));
    assertEquals(0, newSince(filesBefore).size());
    provider.releaseResources();
    // The source file is unchanged after release.
    assertArrayEquals(bytes, Files.readAllBytes(file));
  }

  @Test
  void iterableKeepsTheFirstObjectsInMemoryAndTheRestInAFile() throws Exception {
    // The 10 items exceed the factory's size argument of 3.
    CursorIteratorProviderFactory factory = host.inject(new FileStoreCursorIteratorProviderObjectFactory(3)).doGetObject();
    List<String> items = IntStream.range(0, 10).mapToObj(i -> "item-" + i).collect(Collectors.toList());
    CursorIteratorProvider provider = (CursorIteratorProvider) factory.of(new DefaultEventContext("s"), items.iterator(), null);
    assertEquals(items, drain(provider.openCursor()));
    CursorIterator again = provider.openCursor();
    // seek(5) on a new cursor yields items 5 to 9.
    again.seek(5);
    assertEquals(items.subList(5, 10), drain(again));
  }

  @Test
  void defaultByteStrategyIsTheFileStore() {
    assertInstanceOf(FileStoreCursorStreamProvider.class, streamingManager.forBytes().getDefaultCursorProviderFactory()
        .of(new DefaultEventContext("s"), new ByteArrayInputStream(new byte[] {1}), null));
  }

  private static List<Object> drain(CursorIterator<?> cursor) {
    List<Object> out = new ArrayList<>();
    cursor.forEachRemaining(out::add);
    return out;
  }

  /**
   * A FileInputStream marked as immutable. getFile() gives the provider the path to read directly.
   */
  private static final class ImmutableFileStream extends FileInputStream implements ImmutableFileRepeatableInputStream {

    private final File file;

    ImmutableFileStream(File file) throws IOException {
      super(file);
      this.file = file;
    }

    @Override
    public File getFile() {
      return file;
    }
  }
}
