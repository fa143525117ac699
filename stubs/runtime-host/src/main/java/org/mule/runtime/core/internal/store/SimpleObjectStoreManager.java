// Stand-in for the runtime host's object store manager: persistent stores keep each entry as a file under
// <working dir>/objectstore/<store name>/, transient ones keep entries in memory.
package org.mule.runtime.core.internal.store;

import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.runtime.api.store.ObjectAlreadyExistsException;
import org.mule.runtime.api.store.ObjectDoesNotExistException;
import org.mule.runtime.api.store.ObjectStore;
import org.mule.runtime.api.store.ObjectStoreException;
import org.mule.runtime.api.store.ObjectStoreManager;
import org.mule.runtime.api.store.ObjectStoreSettings;

public class SimpleObjectStoreManager implements ObjectStoreManager {

  private final File baseDirectory;
  private final Map<String, ObjectStore<?>> stores = new ConcurrentHashMap<>();

  public SimpleObjectStoreManager(File workingDirectory) {
    this.baseDirectory = new File(workingDirectory, "objectstore");
  }

  @Override
  public <T extends ObjectStore<? extends Serializable>> T createObjectStore(String name, ObjectStoreSettings settings) {
    if (stores.containsKey(name)) {
      throw new IllegalArgumentException("An object store named " + name + " already exists");
    }
    return getOrCreateObjectStore(name, settings);
  }

  @Override
  public <T extends ObjectStore<? extends Serializable>> T getOrCreateObjectStore(String name, ObjectStoreSettings settings) {
    // Only isPersistent is read from the settings. Entry limits, time-to-live and expiry intervals
    // are ignored, unlike the runtime's manager, which enforces them.
    return (T) stores.computeIfAbsent(name, n -> settings.isPersistent()
        ? new FileStore<>(new File(baseDirectory, URLEncoder.encode(n, StandardCharsets.UTF_8)))
        : new MemoryStore<>());
  }

  /** Drops a store and its content. */
  public void disposeStore(String name) throws ObjectStoreException {
    ObjectStore<?> store = stores.remove(name);
    if (store != null) {
      store.clear();
      if (store instanceof FileStore) {
        ((FileStore<?>) store).dir.delete();
      }
    }
  }

  private abstract static class BaseStore<T extends Serializable> implements ObjectStore<T> {

    @Override
    public void store(String key, T value) throws ObjectStoreException {
      if (contains(key)) {
        throw new ObjectAlreadyExistsException(createStaticMessage("Key already exists: " + key));
      }
      put(key, value);
    }

    @Override
    public T retrieve(String key) throws ObjectStoreException {
      if (!contains(key)) {
        throw new ObjectDoesNotExistException(createStaticMessage("No value for key " + key));
      }
      return get(key);
    }

    @Override
    public T remove(String key) throws ObjectStoreException {
      T value = retrieve(key);
      delete(key);
      return value;
    }

    @Override
    public void clear() throws ObjectStoreException {
      for (String key : allKeys()) {
        delete(key);
      }
    }

    abstract void put(String key, T value) throws ObjectStoreException;

    abstract T get(String key) throws ObjectStoreException;

    abstract void delete(String key) throws ObjectStoreException;
  }

  private static final class MemoryStore<T extends Serializable> extends BaseStore<T> {

    private final Map<String, T> entries = new ConcurrentHashMap<>();

    public boolean contains(String key) {
      return entries.containsKey(key);
    }

    public boolean isPersistent() {
      return false;
    }

    public List<String> allKeys() {
      return new ArrayList<>(entries.keySet());
    }

    void put(String key, T value) {
      entries.put(key, value);
    }

    T get(String key) {
      return entries.get(key);
    }

    void delete(String key) {
      entries.remove(key);
    }
  }

  private static final class FileStore<T extends Serializable> extends BaseStore<T> {

    private final File dir;

    FileStore(File dir) {
      this.dir = dir;
    }

    private File file(String key) {
      return new File(dir, URLEncoder.encode(key, StandardCharsets.UTF_8) + ".obj");
    }

    public synchronized boolean contains(String key) {
      return file(key).exists();
    }

    public boolean isPersistent() {
      return true;
    }

    public synchronized List<String> allKeys() {
      List<String> keys = new ArrayList<>();
      File[] files = dir.listFiles((d, n) -> n.endsWith(".obj"));
      if (files != null) {
        for (File f : files) {
          keys.add(URLDecoder.decode(f.getName().substring(0, f.getName().length() - 4), StandardCharsets.UTF_8));
        }
      }
      return keys;
    }

    synchronized void put(String key, T value) throws ObjectStoreException {
      dir.mkdirs();
      try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file(key).toPath()))) {
        out.writeObject(value);
      } catch (IOException e) {
        throw new ObjectStoreException(createStaticMessage("Could not store key " + key), e);
      }
    }

    synchronized T get(String key) throws ObjectStoreException {
      try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file(key).toPath()))) {
        return (T) in.readObject();
      } catch (IOException | ClassNotFoundException e) {
        throw new ObjectStoreException(createStaticMessage("Could not read key " + key), e);
      }
    }

    synchronized void delete(String key) {
      file(key).delete();
    }
  }
}
