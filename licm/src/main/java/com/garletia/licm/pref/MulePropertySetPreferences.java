package com.garletia.licm.pref;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.prefs.AbstractPreferences;
import java.util.prefs.BackingStoreException;

/**
 * Preferences where the license manager keeps installed license keys: one node per key name, all stored in
 * the property set file {@value #PROPERTY_SET_XML_FILENAME}.
 * <p>
 * The file is read as a resource through the thread context class loader (the Mule base {@code conf} folder is
 * on the class path), once and again on {@link #reloadProperties()}. It is written to {@code <mule.base>/conf}
 * when that folder exists, otherwise to the working directory.
 */
public class MulePropertySetPreferences extends AbstractPreferences {

  public static final String PROPERTY_SET_XML_FILENAME = "muleLicenseKey.lic";

  /**
   * Shared by every node: all key names live in one Properties, each entry prefixed by its node
   * name, so every access locks the class.
   */
  private static Properties properties = load();

  private final String nodeName;

  public MulePropertySetPreferences(String nodeName) {
    // The superclass accepts a null parent only together with the empty name. nodeName is kept
    // separately, only to prefix property keys.
    super(null, "");
    this.nodeName = nodeName;
  }

  /**
   * Reads the property set file again, dropping what was read or stored before.
   */
  public static synchronized void reloadProperties() {
    properties = load();
  }

  private static Properties load() {
    Properties loaded = new Properties();
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    // Threads without a context class loader fall back to this class's loader.
    if (classLoader == null) {
      classLoader = MulePropertySetPreferences.class.getClassLoader();
    }
    try (InputStream in = classLoader.getResourceAsStream(PROPERTY_SET_XML_FILENAME)) {
      if (in != null) {
        // The file is in XML properties format, despite its .lic name.
        loaded.loadFromXML(in);
      }
    } catch (IOException e) {
      // An unreadable property set holds no installed key.
    }
    return loaded;
  }

  private static synchronized void store() throws IOException {
    // The working directory is the fallback. This can differ from where load found the file, since
    // load searches the class path.
    File file = new File(PROPERTY_SET_XML_FILENAME);
    // mule.base wins over mule.home.
    String muleBase = System.getProperty("mule.base", System.getProperty("mule.home"));
    if (muleBase != null) {
      File confDir = new File(muleBase, "conf");
      if (confDir.isDirectory()) {
        file = new File(confDir, PROPERTY_SET_XML_FILENAME);
      }
    }
    try (OutputStream out = new FileOutputStream(file)) {
      // Rewrites the whole file with the entries of every node.
      properties.storeToXML(out, null);
    }
  }

  private String propertyName(String key) {
    // For example, node "com.garletia.licm" and key "k" give "com.garletia.licm.k".
    return nodeName + "." + key;
  }

  @Override
  protected void putSpi(String key, String value) {
    synchronized (MulePropertySetPreferences.class) {
      properties.setProperty(propertyName(key), value);
      try {
        store();
      } catch (IOException e) {
        throw new IllegalStateException("Couldn't store " + PROPERTY_SET_XML_FILENAME, e);
      }
    }
  }

  @Override
  protected String getSpi(String key) {
    synchronized (MulePropertySetPreferences.class) {
      return properties.getProperty(propertyName(key));
    }
  }

  @Override
  protected void removeSpi(String key) {
    synchronized (MulePropertySetPreferences.class) {
      // The file is rewritten only when an entry was actually removed.
      if (properties.remove(propertyName(key)) != null) {
        try {
          store();
        } catch (IOException e) {
          throw new IllegalStateException("Couldn't store " + PROPERTY_SET_XML_FILENAME, e);
        }
      }
    }
  }

  @Override
  protected void removeNodeSpi() throws BackingStoreException {
    // Nodes exist only as key prefixes, so removeNode always fails.
    throw new BackingStoreException("Nodes of " + PROPERTY_SET_XML_FILENAME + " can't be removed");
  }

  @Override
  protected String[] keysSpi() {
    synchronized (MulePropertySetPreferences.class) {
      // The dot keeps node "a" from matching entries of node "ab".
      String prefix = nodeName + ".";
      return properties.stringPropertyNames().stream()
          .filter(name -> name.startsWith(prefix))
          .map(name -> name.substring(prefix.length()))
          .toArray(String[]::new);
    }
  }

  @Override
  protected String[] childrenNamesSpi() {
    return new String[0];
  }

  @Override
  protected AbstractPreferences childSpi(String name) {
    throw new UnsupportedOperationException("Nodes of " + PROPERTY_SET_XML_FILENAME + " have no children");
  }

  /**
   * Nothing to sync or flush: every put and remove already writes the file, and reloading is
   * explicit.
   */
  @Override
  protected void syncSpi() {}

  @Override
  protected void flushSpi() {}
}
