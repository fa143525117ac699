package com.garletia.mule.runtime.gw.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads it makes after the given name, numbered, as daemon threads.
 */
public class NamedThreadFactory implements ThreadFactory {

  private final String name;
  private final AtomicInteger counter = new AtomicInteger(1);

  public NamedThreadFactory(String name) {
    this.name = name;
  }

  @Override
  public Thread newThread(Runnable runnable) {
    // Numbering starts at 1 for each factory, so the first thread of "x" is "x.1". Daemon threads
    // never keep the JVM from exiting.
    Thread thread = new Thread(runnable, name + "." + counter.getAndIncrement());
    thread.setDaemon(true);
    return thread;
  }
}
