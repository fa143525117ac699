// Stand-in for the runtime host type org.mule.runtime.extension.api.runtime.operation.Result: called members only.
package org.mule.runtime.extension.api.runtime.operation;

import java.util.Optional;
import java.util.OptionalLong;
import org.mule.runtime.api.metadata.MediaType;
public final class Result<T, A> {
  private T output;
  private A attributes;
  private MediaType mediaType;
  private MediaType attributesMediaType;
  private OptionalLong length = OptionalLong.empty();
  private Result() {}
  public static <T, A> Builder<T, A> builder() { return new Builder<>(); }
  public T getOutput() { return output; }
  public Optional<A> getAttributes() { return Optional.ofNullable(attributes); }
  public Optional<MediaType> getMediaType() { return Optional.ofNullable(mediaType); }
  public Optional<MediaType> getAttributesMediaType() { return Optional.ofNullable(attributesMediaType); }
  public OptionalLong getByteLength() { return length; }
  public static final class Builder<T, A> {
    private final Result<T, A> result = new Result<>();
    public Builder<T, A> output(T output) { result.output = output; return this; }
    public Builder<T, A> attributes(A attributes) { result.attributes = attributes; return this; }
    public Builder<T, A> mediaType(MediaType mediaType) { result.mediaType = mediaType; return this; }
    public Builder<T, A> attributesMediaType(MediaType mediaType) { result.attributesMediaType = mediaType; return this; }
    public Builder<T, A> length(long length) { result.length = OptionalLong.of(length); return this; }
    public Result<T, A> build() { return result; }
  }
}
