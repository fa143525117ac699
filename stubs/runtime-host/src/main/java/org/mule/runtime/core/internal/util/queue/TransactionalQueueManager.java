// Stand-in for the runtime host's queue manager: named FIFO queues with transactional sessions. A queue configured
// as persistent keeps each item as a file under <working dir>/queuestore/<queue name>/, so it is found again by a
// new manager on the same working directory; other queues live in memory.
package org.mule.runtime.core.internal.util.queue;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;
import org.mule.runtime.core.api.transaction.xa.ResourceManagerException;
import org.mule.runtime.core.api.util.queue.DefaultQueueConfiguration;
import org.mule.runtime.core.api.util.queue.Queue;
import org.mule.runtime.core.api.util.queue.QueueConfiguration;
import org.mule.runtime.core.api.util.queue.QueueManager;
import org.mule.runtime.core.api.util.queue.QueueSession;

public class TransactionalQueueManager implements QueueManager {

  private final File storeDirectory;
  private final Map<String, QueueConfiguration> configurations = new ConcurrentHashMap<>();
  private final Map<String, QueueStore> stores = new ConcurrentHashMap<>();
  private QueueConfiguration defaultConfiguration = new DefaultQueueConfiguration();

  public TransactionalQueueManager(File workingDirectory) {
    this.storeDirectory = new File(workingDirectory, "queuestore");
  }

  @Override
  public QueueSession getQueueSession() {
    return new Session();
  }

  @Override
  public void setDefaultQueueConfiguration(QueueConfiguration config) {
    this.defaultConfiguration = config;
  }

  @Override
  public void setQueueConfiguration(String queueName, QueueConfiguration config) {
    configurations.put(queueName, config);
  }

  @Override
  public java.util.Optional<QueueConfiguration> getQueueConfiguration(String queueName) {
    return java.util.Optional.ofNullable(configurations.get(queueName));
  }

  @Override
  public void start() {}

  @Override
  public void stop() {}

  private QueueStore store(String name) {
    return stores.computeIfAbsent(name, n -> new QueueStore(n, configurations.getOrDefault(n, defaultConfiguration)));
  }

  /** The committed content of one queue. */
  private final class QueueStore {

    private final String name;
    private final int capacity;
    private final File dir;
    private final Deque<Entry> items = new ArrayDeque<>();
    private long nextSeq;

    QueueStore(String name, QueueConfiguration config) {
      this.name = name;
      this.capacity = config.getCapacity();
      this.dir = config.isPersistent() ? new File(storeDirectory, URLEncoder.encode(name, StandardCharsets.UTF_8)) : null;
      if (dir != null) {
        load();
      }
    }

    private void load() {
      File[] files = dir.listFiles((d, n) -> n.endsWith(".item"));
      if (files == null) {
        return;
      }
      List<Entry> loaded = new ArrayList<>();
      for (File f : files) {
        long seq = Long.parseLong(f.getName().substring(0, f.getName().length() - ".item".length()));
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(f.toPath()))) {
          loaded.add(new Entry(seq, (Serializable) in.readObject()));
        } catch (IOException | ClassNotFoundException e) {
          throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Could not read queue item " + f), e);
        }
      }
      loaded.sort((a, b) -> Long.compare(a.seq, b.seq));
      items.addAll(loaded);
      nextSeq = loaded.isEmpty() ? 0 : loaded.get(loaded.size() - 1).seq + 1;
    }

    synchronized boolean addAll(List<Serializable> values, long timeout) throws InterruptedException {
      long deadline = System.currentTimeMillis() + timeout;
      while (capacity > 0 && items.size() + values.size() > capacity) {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
          return false;
        }
        wait(left);
      }
      for (Serializable v : values) {
        Entry e = new Entry(nextSeq++, v);
        write(e);
        items.addLast(e);
      }
      notifyAll();
      return true;
    }

    synchronized Entry poll(long timeout) throws InterruptedException {
      long deadline = System.currentTimeMillis() + timeout;
      while (items.isEmpty()) {
        long left = deadline - System.currentTimeMillis();
        if (left <= 0) {
          return null;
        }
        wait(left);
      }
      Entry e = items.pollFirst();
      notifyAll();
      return e;
    }

    /** A sequence number before the head, for an item put back in front. */
    synchronized long headSeq() {
      Entry head = items.peekFirst();
      return head == null ? nextSeq++ : head.seq - 1;
    }

    synchronized Entry peek() {
      return items.peekFirst();
    }

    /** Puts back entries taken in a transaction that was rolled back, at the head, in their order. */
    synchronized void putBack(List<Entry> taken) {
      for (int i = taken.size() - 1; i >= 0; i--) {
        items.addFirst(taken.get(i));
      }
      notifyAll();
    }

    synchronized void forget(List<Entry> taken) {
      for (Entry e : taken) {
        if (dir != null) {
          new File(dir, e.seq + ".item").delete();
        }
      }
    }

    synchronized int size() {
      return items.size();
    }

    synchronized void clear() {
      forget(new ArrayList<>(items));
      items.clear();
      notifyAll();
    }

    private void write(Entry e) {
      if (dir == null) {
        return;
      }
      dir.mkdirs();
      try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(new File(dir, e.seq + ".item").toPath()))) {
        out.writeObject(e.value);
      } catch (IOException ex) {
        throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("Could not persist item of queue " + name), ex);
      }
    }
  }

  private static final class Entry {

    final long seq;
    final Serializable value;

    Entry(long seq, Serializable value) {
      this.seq = seq;
      this.value = value;
    }
  }

  /** A session: outside a transaction each operation takes effect at once; inside one, at commit. */
  private final class Session implements QueueSession {

    private boolean inTransaction;
    private final Map<String, List<Serializable>> offered = new ConcurrentHashMap<>();
    private final Map<String, List<Entry>> taken = new ConcurrentHashMap<>();

    @Override
    public Queue getQueue(String name) {
      return new SessionQueue(name);
    }

    @Override
    public synchronized void begin() throws ResourceManagerException {
      if (inTransaction) {
        throw new ResourceManagerException(I18nMessageFactory.createStaticMessage("A transaction is already active"));
      }
      inTransaction = true;
    }

    @Override
    public synchronized void commit() throws ResourceManagerException {
      if (!inTransaction) {
        throw new ResourceManagerException(I18nMessageFactory.createStaticMessage("No transaction is active"));
      }
      try {
        for (Map.Entry<String, List<Serializable>> e : offered.entrySet()) {
          store(e.getKey()).addAll(e.getValue(), Long.MAX_VALUE);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new ResourceManagerException(e);
      }
      taken.forEach((name, entries) -> store(name).forget(entries));
      end();
    }

    @Override
    public synchronized void rollback() throws ResourceManagerException {
      if (!inTransaction) {
        throw new ResourceManagerException(I18nMessageFactory.createStaticMessage("No transaction is active"));
      }
      taken.forEach((name, entries) -> store(name).putBack(entries));
      end();
    }

    private void end() {
      offered.clear();
      taken.clear();
      inTransaction = false;
    }

    private final class SessionQueue implements Queue {

      private final String name;

      SessionQueue(String name) {
        this.name = name;
      }

      @Override
      public String getName() {
        return name;
      }

      @Override
      public int size() {
        synchronized (Session.this) {
          return store(name).size() + (inTransaction ? offered.getOrDefault(name, List.of()).size() : 0);
        }
      }

      @Override
      public void put(Serializable item) throws InterruptedException {
        offer(item, Long.MAX_VALUE);
      }

      @Override
      public boolean offer(Serializable item, long timeout) throws InterruptedException {
        synchronized (Session.this) {
          if (inTransaction) {
            offered.computeIfAbsent(name, n -> new ArrayList<>()).add(item);
            return true;
          }
        }
        return store(name).addAll(Arrays.asList(item), timeout);
      }

      @Override
      public Serializable take() throws InterruptedException {
        return poll(Long.MAX_VALUE);
      }

      @Override
      public Serializable poll(long timeout) throws InterruptedException {
        Entry e = store(name).poll(timeout);
        if (e == null) {
          return null;
        }
        synchronized (Session.this) {
          if (inTransaction) {
            taken.computeIfAbsent(name, n -> new ArrayList<>()).add(e);
          } else {
            store(name).forget(List.of(e));
          }
        }
        return e.value;
      }

      /** Puts an item back at the head of the queue. */
      @Override
      public void untake(Serializable item) throws InterruptedException {
        QueueStore s = store(name);
        Entry e = new Entry(s.headSeq(), item);
        s.write(e);
        s.putBack(List.of(e));
      }

      @Override
      public Serializable peek() {
        Entry e = store(name).peek();
        return e == null ? null : e.value;
      }

      @Override
      public void clear() {
        store(name).clear();
      }

      @Override
      public void dispose() {
        QueueStore s = stores.remove(name);
        if (s != null) {
          s.clear();
          if (s.dir != null) {
            s.dir.delete();
          }
        }
      }
    }
  }

}
