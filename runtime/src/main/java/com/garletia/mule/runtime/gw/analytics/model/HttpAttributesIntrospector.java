package com.garletia.mule.runtime.gw.analytics.model;

import java.lang.reflect.Field;

import org.mule.runtime.api.util.MultiMap;

/**
 * Reads (and lets callers replace) the headers of HTTP request or response attributes by
 * reflection, since the attributes classes belong to the HTTP connector in the application and
 * are not visible here.
 */
public class HttpAttributesIntrospector {

  private static final String HEADERS_FIELD = "headers";

  private final Field headersField;

  public HttpAttributesIntrospector(Class<?> attributesType) {
    // The field is looked up once, here. A class with no headers field anywhere in its hierarchy
    // throws IllegalArgumentException.
    this.headersField = field(attributesType, HEADERS_FIELD);
  }

  @SuppressWarnings("unchecked")
  public MultiMap<String, String> getHeaders(Object attributes) throws IllegalAccessException {
    return (MultiMap<String, String>) headersField.get(attributes);
  }

  public Field getHeadersField() {
    return headersField;
  }

  static Field field(Class<?> type, String name) {
    // The lookup walks up the hierarchy, so a field declared in a superclass is found, and the
    // nearest declaration wins.
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
      try {
        Field field = current.getDeclaredField(name);
        // This allows reading and writing fields that are not public.
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new IllegalArgumentException(type.getName() + " has no field '" + name + "'");
  }
}
