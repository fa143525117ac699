/*
 * Turns a List into a bounded, blocking pipe between producers and a consumer. Producers call add,
 * which takes a permit from a fair semaphore sized to pipeSize before queueing the element, so add
 * blocks while pipeSize elements wait unconsumed. A consumer iterates: hasNext waits on a shared
 * monitor until an element arrives or close is called, and next polls the queue and hands a permit
 * back. After close, iteration drains the remaining elements and then ends. Most other List
 * operations throw UnsupportedOperationException.
 */
package com.garletia.mule.module.datamapper.util;

import java.io.Closeable;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;

public class BlockingPipeList<T> implements List<T>, Closeable
{
  /**
   * Permits start at pipeSize; add takes one and next returns one. For example, with pipeSize 2, a
   * third add blocks until next runs once.
   */
  private final Semaphore maxSize;
  /**
   * Monitor shared by add, close and hasNext; notify on it wakes a consumer waiting in hasNext.
   */
  private final Object emptySize;
  private boolean closed;
  private final ConcurrentLinkedQueue<T> cache;

  public BlockingPipeList(int pipeSize)
  {
    // Fairness hands permits to blocked producers in the order they arrived.
    this.maxSize = new Semaphore(pipeSize, true);
    this.emptySize = new Object();
    this.closed = false;
    this.cache = new ConcurrentLinkedQueue<>();
  }

  public boolean add(T t)
  {
    // Once closed, add throws before taking a permit.
    if (this.closed)
    {
      throw new RuntimeException("Closed Pipe");
    }
    try
    {
      // Blocks while the pipe is full; an interrupt here is rethrown as RuntimeException.
      this.maxSize.acquire();
      boolean result = false;
      // Queueing and notifying under the monitor keeps hasNext from missing the wake-up between
      // its empty check and its wait.
      synchronized (this.emptySize)
      {
        result = this.cache.add(t);
        this.emptySize.notify();
      }
      return result;
    }
    catch (InterruptedException e)
    {
      throw new RuntimeException("Un expected exception", e);
    }
  }

  public boolean remove(Object o)
  {
    throw new UnsupportedOperationException("Remove at is not supported");
  }

  public boolean containsAll(Collection<?> objects)
  {
    throw new UnsupportedOperationException("Add at is not supported");
  }

  /**
   * Adds one element at a time, so it can block partway through; it returns true whenever it
   * completes.
   */
  public boolean addAll(Collection<? extends T> values)
  {
    for (T value : values)
    {
      add(value);
    }
    return true;
  }

  public boolean addAll(int index, Collection<? extends T> elements)
  {
    throw new UnsupportedOperationException("addAll is not supported");
  }

  public boolean removeAll(Collection<?> objects)
  {
    throw new UnsupportedOperationException("removeAll  is not supported");
  }

  public boolean retainAll(Collection<?> objects)
  {
    throw new UnsupportedOperationException("retainAll  is not supported");
  }

  public void clear()
  {
    throw new UnsupportedOperationException("clear is not supported");
  }

  public T get(int index)
  {
    throw new UnsupportedOperationException("get is not supported");
  }

  public T set(int index, T element)
  {
    throw new UnsupportedOperationException("set is not supported");
  }

  public void add(int index, T element)
  {
    throw new UnsupportedOperationException("Add at is not supported");
  }

  public T remove(int index)
  {
    throw new UnsupportedOperationException("remove is not supported");
  }

  public void close()
  {
    // The flag is set before notifying so a woken hasNext sees it and stops waiting.
    this.closed = true;
    synchronized (this.emptySize)
    {
      this.emptySize.notify();
    }
  }

  public int size()
  {
    throw new UnsupportedOperationException("size is not supported");
  }

  public boolean isEmpty()
  {
    throw new UnsupportedOperationException("isEmpty is not supported");
  }

  public boolean contains(Object o)
  {
    throw new UnsupportedOperationException("contains is not supported");
  }

  /**
   * Each call returns a new iterator over the same queue, so iterators consume shared elements.
   */
  public Iterator<T> iterator()
  {
    return new BlockingPileListIterator();
  }

  public Object[] toArray()
  {
    throw new UnsupportedOperationException("Add at is not supported");
  }

  public <T1> T1[] toArray(T1[] array)
  {
    throw new UnsupportedOperationException("toArray at is not supported");
  }

  public int indexOf(Object o)
  {
    throw new UnsupportedOperationException("indexOf at is not supported");
  }

  public int lastIndexOf(Object o)
  {
    throw new UnsupportedOperationException("lastIndexOf at is not supported");
  }

  public ListIterator<T> listIterator()
  {
    throw new UnsupportedOperationException("listIterator at is not supported");
  }

  public ListIterator<T> listIterator(int index)
  {
    throw new UnsupportedOperationException("listIterator at is not supported");
  }

  public List<T> subList(int fromIndex, int toIndex)
  {
    throw new UnsupportedOperationException("subList at is not supported");
  }

  class BlockingPileListIterator
    implements Iterator<T>, Closeable
  {
    BlockingPileListIterator() {}

    // Blocks until an element is added or the pipe is closed.
    public boolean hasNext()
    {
      synchronized (BlockingPipeList.this.emptySize)
      {
        // The condition is rechecked after every wake-up, since wait can return spuriously.
        while ((BlockingPipeList.this.cache.isEmpty()) && (!BlockingPipeList.this.closed))
        {
          try
          {
            BlockingPipeList.this.emptySize.wait();
          }
          catch (InterruptedException e)
          {
            // Restores the interrupt flag before rethrowing so callers can still see it.
            Thread.currentThread().interrupt();
            throw new RuntimeException("Un expected exception", e);
          }
        }
      }
      // True while open or while a closed pipe still holds elements; false only when closed and
      // empty.
      return (!BlockingPipeList.this.closed) || (!BlockingPipeList.this.cache.isEmpty());
    }

    public T next()
    {
      // Removes the head in FIFO order; releasing the permit lets one blocked add proceed.
      T result = BlockingPipeList.this.cache.poll();
      BlockingPipeList.this.maxSize.release();
      return result;
    }

    public void remove()
    {
      throw new UnsupportedOperationException("Add at is not supported");
    }

    public void close()
      throws IOException
    {
      // Closing the iterator closes the whole pipe.
      BlockingPipeList.this.close();
    }
  }
}
