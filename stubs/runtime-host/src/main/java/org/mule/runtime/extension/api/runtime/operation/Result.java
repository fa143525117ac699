// Stand-in for the SDK's operation Result: output and attributes.
package org.mule.runtime.extension.api.runtime.operation;

import java.util.Optional;

public class Result<T, A> {

  private final T output;
  private final A attributes;

  public Result(T output, A attributes) {
    this.output = output;
    this.attributes = attributes;
  }

  public T getOutput() {
    return output;
  }

  public Optional<A> getAttributes() {
    return Optional.ofNullable(attributes);
  }
}
