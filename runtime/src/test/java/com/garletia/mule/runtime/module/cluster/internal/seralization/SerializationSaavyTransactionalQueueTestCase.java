/*
 * Unit tests for a queue wrapper that forwards each call to a mocked Hazelcast TransactionalQueue
 * and is given a mocked ObjectSerializer whose internal protocol is a real
 * JdbcMapStoreSerializationProtocol. The offer tests check only that the delegate received a call,
 * not the form of its argument. The poll and peek tests stub the delegate with a LinkedList, so
 * whatever the wrapper offers is what the delegate hands back, and they check that the round trip
 * returns the original strings. The size, partition key, service name and destroy tests check that
 * these calls pass straight through.
 */
package com.garletia.mule.runtime.module.cluster.internal.seralization;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.hazelcast.transaction.TransactionalQueue;
import com.garletia.mule.runtime.module.cluster.internal.persistence.JdbcMapStoreSerializationProtocol;
import com.garletia.mule.runtime.module.cluster.internal.serialization.SerializationSaavyTransactionalQueue;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.mockito.stubbing.Answer;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.module.deployment.impl.internal.artifact.DefaultClassLoaderManager;

public class SerializationSaavyTransactionalQueueTestCase {

  /**
   * JUnit 4 builds a new test instance for each test method, so each test gets a fresh mock with
   * no stubbing or recorded calls left over from another test.
   */
  private final TransactionalQueue<Object> delegate = mock(TransactionalQueue.class);
  private SerializationSaavyTransactionalQueue<String> queue;

  @Before
  public void setup() {
    final ObjectSerializer serializer = mock(ObjectSerializer.class);
    // Only getInternalProtocol is stubbed, so any other call the wrapper makes on this serializer
    // mock gets Mockito's default return value.
    when(serializer.getInternalProtocol()).thenReturn(new JdbcMapStoreSerializationProtocol(new DefaultClassLoaderManager()));
    queue = new SerializationSaavyTransactionalQueue<>(delegate, serializer);
  }


  @Test
  public void offer() {
    queue.offer("hello");
    // any() matches whatever the wrapper passes on, so this test proves forwarding, not what the
    // forwarded value looks like.
    verify(delegate, times(1)).offer(any());
  }

  @Test
  public void offerWithTimeout() throws InterruptedException {
    queue.offer("hello", 10, TimeUnit.MILLISECONDS);
    verify(delegate, times(1)).offer(any(), anyLong(), any());
  }

  @Test
  public void take() throws InterruptedException {
    // The delegate returns the plain string rather than anything produced by the protocol, and the
    // assertion expects that string back unchanged.
    when(delegate.take()).thenReturn("hello");
    assertThat(queue.take(), is("hello"));
  }

  @Test
  public void poll() throws InterruptedException {
    final LinkedList<Object> args = new LinkedList<>();
    // Each argument the wrapper offers is recorded in arrival order, and args.add returns true,
    // which becomes the delegate's offer result.
    when(delegate.offer(any()))
        .thenAnswer((Answer<Boolean>) invocationOnMock -> args.add(invocationOnMock.getArgument(0)));
    when(delegate.poll()).thenAnswer((Answer<Object>) invocationOnMock -> args.removeFirst());
    // Both poll variants drain the same list, so the untimed poll gets "hello" and the timed one
    // gets "hello 2". A poll on an empty list would throw NoSuchElementException from removeFirst.
    when(delegate.poll(anyLong(), any())).thenAnswer((Answer<Object>) invocationOnMock -> args.removeFirst());
    queue.offer("hello");
    queue.offer("hello 2");
    assertThat(queue.poll(), is("hello"));
    assertThat(queue.poll(10, TimeUnit.MILLISECONDS), is("hello 2"));
  }

  @Test
  public void peek() throws InterruptedException {
    final LinkedList<Object> args = new LinkedList<>();
    when(delegate.offer(any()))
        .thenAnswer((Answer<Boolean>) invocationOnMock -> args.add(invocationOnMock.getArgument(0)));
    // LinkedList.peek does not remove anything, so both peek variants see the same first element.
    when(delegate.peek()).thenAnswer((Answer<Object>) invocationOnMock -> args.peek());
    when(delegate.peek(anyLong(), any())).thenAnswer((Answer<Object>) invocationOnMock -> args.peek());
    queue.offer("hello");
    assertThat(queue.peek(), is("hello"));
    assertThat(queue.peek(10, TimeUnit.MILLISECONDS), is("hello"));
  }

  @Test
  public void size() {
    when(delegate.size()).thenReturn(1);
    assertThat(queue.size(), is(1));
  }

  @Test
  public void partitionKey() {
    when(delegate.getPartitionKey()).thenReturn("some");
    assertThat(queue.getPartitionKey(), is("some"));
  }

  @Test
  public void serviceName() {
    when(delegate.getServiceName()).thenReturn("some service");
    assertThat(queue.getServiceName(), is("some service"));
  }

  @Test
  public void destroy() {
    queue.destroy();
    verify(delegate, times(1)).destroy();
  }
}
