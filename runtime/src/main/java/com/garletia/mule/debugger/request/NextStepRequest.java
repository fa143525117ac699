/*
 * Asks the debugger to advance the message identified by a MuleMessageInfoId to its next step,
 * tagged as NEXT_STEP.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.dto.MuleMessageInfoId;

import java.util.Objects;

public class NextStepRequest extends AbstractDebuggerRequest {

  private static final long serialVersionUID = -4502984163497803203L;

  public NextStepRequest(MuleMessageInfoId muleMessageInfoId) {
    this.muleMessageInfoId = muleMessageInfoId;
  }

  public MuleMessageInfoId getMuleMessageInfoId() {
    return muleMessageInfoId;
  }

  /**
   * The field is declared after its accessor, which Java allows. It is final, so it is assigned
   * once in the constructor and the request does not change once built.
   */
  private final MuleMessageInfoId muleMessageInfoId;

  @Override
  public DebugOperation getOperation() {
    return DebugOperation.NEXT_STEP;
  }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality first defers to the parent's equals, then compares the message ids with
        // Objects.equals, so two null ids count as equal.
        if (!super.equals(o)) return false;
        NextStepRequest that = (NextStepRequest) o;
        return Objects.equals(muleMessageInfoId, that.muleMessageInfoId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), muleMessageInfoId);
    }
}
