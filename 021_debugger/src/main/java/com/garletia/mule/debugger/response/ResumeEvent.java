package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

/**
 * Event received on the client when the debugger execution is resumed.
 */
public class ResumeEvent extends AbstractDebuggerEvent {

  /**
   * Fixed serial version for client-side deserialization.
   */
  private static final long serialVersionUID = 104604992838360224L;

  public ResumeEvent() {}

  /**
   * Tells the client execution has resumed; the event carries no data.
   */
  @Override
  public void callCallback(IDebuggerResponseCallback callback) {
    callback.onResume();
  }
}
