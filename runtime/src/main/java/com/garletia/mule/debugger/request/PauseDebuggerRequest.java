/*
 * Requests a PAUSE for several messages at once, each named by a MuleMessageInfoId in the list.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.dto.MuleMessageInfoId;

import java.util.List;
import java.util.Objects;

public class PauseDebuggerRequest extends AbstractDebuggerRequest {

  private static final long serialVersionUID = -3044446453501046851L;

  /**
   * The list is stored and returned by reference, so any change the caller makes to it after
   * construction shows through getMuleMessageInfoIds and through equality.
   */
  private final List<MuleMessageInfoId> muleMessageInfoIds;

  public PauseDebuggerRequest(List<MuleMessageInfoId> muleMessageInfoIds) {
    this.muleMessageInfoIds = muleMessageInfoIds;
  }

  public List<MuleMessageInfoId> getMuleMessageInfoIds() {
    return muleMessageInfoIds;
  }

  @Override
  public DebugOperation getOperation() {
    return DebugOperation.PAUSE;
  }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        PauseDebuggerRequest that = (PauseDebuggerRequest) o;
        // Lists compare element by element in order, so the same ids in a different order make
        // unequal requests.
        return Objects.equals(muleMessageInfoIds, that.muleMessageInfoIds);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), muleMessageInfoIds);
    }
}
