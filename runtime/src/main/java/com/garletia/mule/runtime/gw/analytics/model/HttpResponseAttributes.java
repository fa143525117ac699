package com.garletia.mule.runtime.gw.analytics.model;

import java.util.Optional;

import org.mule.runtime.api.metadata.TypedValue;

/**
 * The status code of the HTTP connector's response attributes (field {@code statusCode}), read by
 * reflection. Attributes of any other kind give nothing.
 */
public class HttpResponseAttributes {

  private final int statusCode;

  private HttpResponseAttributes(int statusCode) {
    this.statusCode = statusCode;
  }

  public static Optional<HttpResponseAttributes> from(TypedValue<Object> attributes) {
    Object value = attributes == null ? null : attributes.getValue();
    if (value == null) {
      return Optional.empty();
    }
    try {
      Object statusCode = HttpAttributesIntrospector.field(value.getClass(), "statusCode").get(value);
      // An int field comes back boxed as Integer. A field of any other type gives empty, as does a
      // missing field.
      return statusCode instanceof Integer ? Optional.of(new HttpResponseAttributes((Integer) statusCode)) : Optional.empty();
    } catch (IllegalArgumentException | IllegalAccessException e) {
      return Optional.empty();
    }
  }

  public int getStatusCode() {
    return statusCode;
  }
}
