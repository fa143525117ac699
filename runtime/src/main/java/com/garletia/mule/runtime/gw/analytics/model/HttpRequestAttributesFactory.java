package com.garletia.mule.runtime.gw.analytics.model;

import java.lang.reflect.Field;
import java.util.Optional;

import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the HTTP connector's request attributes (fields {@code headers}, {@code method},
 * {@code requestPath}, {@code remoteAddress}) by reflection. Attributes of any other kind give
 * nothing.
 */
public class HttpRequestAttributesFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpRequestAttributesFactory.class);

  @SuppressWarnings("unchecked")
  public Optional<HttpRequestAttributes> from(TypedValue<Object> attributes) {
    // Null attributes or a null value give empty without any reflection.
    Object value = attributes == null ? null : attributes.getValue();
    if (value == null) {
      return Optional.empty();
    }
    try {
      Class<?> type = value.getClass();
      // A missing field (IllegalArgumentException) or a field of another type (ClassCastException)
      // makes the whole read empty; no partly filled attributes are returned.
      return Optional.of(new HttpRequestAttributes((MultiMap<String, String>) read(type, "headers", value),
                                                   (String) read(type, "method", value),
                                                   (String) read(type, "requestPath", value),
                                                   (String) read(type, "remoteAddress", value)));
    } catch (IllegalArgumentException | IllegalAccessException | ClassCastException e) {
      LOGGER.debug("Attributes of type {} are not HTTP request attributes", value.getClass().getName());
      return Optional.empty();
    }
  }

  /**
   * The field is looked up anew on every call.
   */
  private static Object read(Class<?> type, String name, Object value) throws IllegalAccessException {
    Field field = HttpAttributesIntrospector.field(type, name);
    return field.get(value);
  }
}
