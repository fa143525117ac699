package com.garletia.mule.runtime.gw.queue;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.function.Function;

/**
 * Partitioned queue implementation that extends the default one to initialize a HashMap of underlying circular queues, that works
 * as the partitions in this collection, that are added and removed according to the queue entries as they are added or
 * retrieved.
 *
 * @param <T> the type of element in the {@link java.util.Queue} to be used
 */
public class SizeLimitedPartitionedQueue<T> extends DefaultSizeLimitedQueue<T> {

  /**
   * All partitions share the parent's backing queue, so one poll in FIFO order matches the head of
   * some partition.
   */
  private final SizeLimitedQueueFactory queueFactory = new SizeLimitedQueueFactory();
  private final long partitionLimit;
  private final Function<T, String> partitioner;
  private final Map<String, SizeLimitedQueue<T>> partitions = new HashMap<>();

  public SizeLimitedPartitionedQueue(Queue<T> queue, long queueLimit, long partitionLimit, Function<T, String> partitioner,
                                     QueueLimitReachedStrategy<T> strategy) {
    super(queue, strategy, queueLimit);
    this.partitioner = partitioner;
    this.partitionLimit = partitionLimit;
  }

  @Override
  public boolean add(T element) {
    String key = this.partitioner.apply(element);
    // Each new key gets a circular queue over the shared backing queue, with partitionLimit as its
    // size limit.
    SizeLimitedQueue<T> partition = partitions.computeIfAbsent(key,
                                                               s -> queueFactory.createCircularQueue(queue, partitionLimit));
    // A full partition rejects the element outright. A full whole queue falls back to the
    // strategy, which for the circular one retrieves the global head and then calls this add
    // again.
    return partition.hasCapacity() && (hasCapacity() ? partition.add(element) : limitReachedStrategy.onLimitReached(this, element));
  }

  @Override
  public Optional<T> retrieve() {
    // Only peeks here: the element is actually polled by the partition's retrieve, which keeps
    // that partition's count right.
    Optional<T> element = Optional.ofNullable(queue.peek());
    // If there is an element then it must be present on the partition based on its key, as if there
    // is an empty partition it is removed
    if (element.isPresent()) {
      String key = partitioner.apply(element.get());
      partitions.get(key).retrieve();
      // Empty partitions are dropped, so every key in the map has at least one element.
      removePartitionIfEmpty(key);
    }
    return element;
  }

  /**
   * The total is the sum of the partition counts, since the inherited counter is never incremented
   * by this class.
   */
  @Override
  public int size() {
    return partitions.values()
        .stream()
        .map(SizeLimitedQueue::size)
        .reduce((x, y) -> x + y)
        .orElse(0);
  }

  /**
   * Each partition's clear empties the shared backing queue, then the map is reset.
   */
  @Override
  public void clear() {
    partitions.values().forEach(SizeLimitedQueue::clear);
    partitions.clear();
  }

  private void removePartitionIfEmpty(String key) {
    if (partitions.get(key).isEmpty()) {
      partitions.remove(key);
    }
  }
}
