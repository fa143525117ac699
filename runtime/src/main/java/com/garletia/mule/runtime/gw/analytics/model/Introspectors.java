package com.garletia.mule.runtime.gw.analytics.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Keeps one introspector per attributes class, built on first use, so the reflective lookups are
 * done once per class.
 */
public class Introspectors<T> {

  private final Function<Class<?>, T> factory;
  private final Map<Class<?>, T> introspectors = new ConcurrentHashMap<>();

  public Introspectors(Function<Class<?>, T> factory) {
    this.factory = factory;
  }

  public T getFor(Class<?> type) {
    // This is atomic per class. If the factory throws, nothing is stored, and the next call for
    // that class tries again.
    return introspectors.computeIfAbsent(type, factory);
  }
}
