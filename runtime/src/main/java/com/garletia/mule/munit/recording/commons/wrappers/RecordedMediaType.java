package com.garletia.mule.munit.recording.commons.wrappers;

import java.util.Objects;

import org.mule.runtime.api.metadata.MediaType;

/**
 * The media type of a recorded value, kept as its text so recordings don't depend on the runtime's media type class.
 * The any-type ({@code *}{@code /*}) records as empty.
 */
public class RecordedMediaType {

  /**
   * Not final, so Kryo can fill it after using the no-arg constructor.
   */
  private String mediaType;

  private RecordedMediaType() {
    // for Kryo
  }

  public RecordedMediaType(final MediaType mediaType) {
    // Null and the any-type both record as "", so recordings of the two compare equal.
    this.mediaType = mediaType == null || MediaType.ANY.equals(mediaType) ? "" : mediaType.toRfcString();
  }

  public String getMediaType() {
    return mediaType;
  }

  @Override
  public boolean equals(Object o) {
    // Uses instanceof, so a subclass instance with the same text compares equal.
    return o instanceof RecordedMediaType && Objects.equals(mediaType, ((RecordedMediaType) o).mediaType);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(mediaType);
  }

  @Override
  public String toString() {
    return "Media Type {" + mediaType + "}";
  }
}
