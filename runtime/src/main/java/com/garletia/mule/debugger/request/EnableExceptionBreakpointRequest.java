/*
 * Carries the on/off flag for exception breakpoints as an EXCEPTION_BP request. Because
 * IDebuggerRequest extends Serializable, an instance can be sent as a Java-serialized object.
 */
package com.garletia.mule.debugger.request;

import java.util.Objects;

public class EnableExceptionBreakpointRequest extends AbstractDebuggerRequest {

  private static final long serialVersionUID = 7385326020452236751L;

  private final boolean enabled;

  public EnableExceptionBreakpointRequest(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public DebugOperation getOperation() {
    return DebugOperation.EXCEPTION_BP;
  }

  public boolean getEnabled() {
    return enabled;
  }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Two requests are equal only if the parent's equals agrees and both flags match. hashCode
        // mixes the parent hash with the flag, so equal requests hash alike.
        if (!super.equals(o)) return false;
        EnableExceptionBreakpointRequest that = (EnableExceptionBreakpointRequest) o;
        return enabled == that.enabled;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), enabled);
    }
}
