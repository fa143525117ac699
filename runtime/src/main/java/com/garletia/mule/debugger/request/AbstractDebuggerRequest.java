package com.garletia.mule.debugger.request;

/**
 * Base of the debugger requests: two requests are equal when they are of the same class (subclasses add their own
 * fields).
 */
public abstract class AbstractDebuggerRequest implements IDebuggerRequest {

  private static final long serialVersionUID = -1640937420410846151L;

  @Override
  public boolean equals(Object o) {
    return this == o || (o != null && getClass() == o.getClass());
  }

  @Override
  public int hashCode() {
    // Hashes by class name to match equals. A subclass that adds fields to equals must override
    // this too.
    return getClass().getName().hashCode();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + getOperation() + "]";
  }
}
