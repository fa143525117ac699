package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

/**
 * Event received on the client when a run to processor has been executed.
 */
public class RunToProcessorResponse extends AbstractDebuggerEvent {

  /**
   * Fixed serial version for client-side deserialization.
   */
  private static final long serialVersionUID = 8804766894608365204L;

  public RunToProcessorResponse() {}

  /**
   * Notifies the client that run-to-processor was executed; no data is carried.
   */
  @Override
  public void callCallback(IDebuggerResponseCallback callback) {
    callback.onRunToProcessorExecuted();
  }
}
