/*
 * Asks the debugger, as a RUN_TO request, to let one message run until it reaches the processor
 * named by messageProcessorPath. The path string is carried as given, and nothing here checks its
 * format or that such a processor exists.
 */
package com.garletia.mule.debugger.request;

import com.garletia.mule.debugger.dto.MuleMessageInfoId;

import java.util.Objects;

public class RunToProcessorDebuggerRequest extends AbstractDebuggerRequest {

  private static final long serialVersionUID = -2219124935236919148L;

  /**
   * The path comes first and the message id second. Neither argument is checked, so either may be
   * null.
   */
  public RunToProcessorDebuggerRequest(String messageProcessorPath, MuleMessageInfoId muleMessageInfoId) {
    this.messageProcessorPath = messageProcessorPath;
    this.muleMessageInfoId = muleMessageInfoId;
  }

  public MuleMessageInfoId getMuleMessageInfoId() {
    return muleMessageInfoId;
  }

  public String getMessageProcessorPath() {
    return messageProcessorPath;
  }

  private final String messageProcessorPath;
  private final MuleMessageInfoId muleMessageInfoId;

  @Override
  public DebugOperation getOperation() {
    return DebugOperation.RUN_TO;
  }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        RunToProcessorDebuggerRequest that = (RunToProcessorDebuggerRequest) o;
        // Both the path and the message id must match for equality, each compared with
        // Objects.equals.
        return Objects.equals(messageProcessorPath, that.messageProcessorPath) &&
               Objects.equals(muleMessageInfoId, that.muleMessageInfoId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), messageProcessorPath, muleMessageInfoId);
    }
}
