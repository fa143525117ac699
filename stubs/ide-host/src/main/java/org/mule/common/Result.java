// Stand-in for org.mule.common.Result (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common;

public class Result<T> {
  public Result(Status status, T value) { this.status = status; this.value = value; }
  private final Status status;
  private final T value;
  public T get() { return value; }
  public Status getStatus() { return status; }
  public static enum Status {
    SUCCESS, FAILURE;
  }
}
