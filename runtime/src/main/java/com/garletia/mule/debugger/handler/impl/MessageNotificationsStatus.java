/*
 * Tracks for one correlation id whether its source flow and nested pipelines are still open. It
 * counts as finished once both counters are zero or below.
 */
package com.garletia.mule.debugger.handler.impl;

public class MessageNotificationsStatus {

  private int sourceCounter = 0;
  private int flowCounter = 0;

  public void sourceFlowStarted() {
    // Set to 1 rather than incremented, so repeated source starts need only one end.
    sourceCounter = 1;
  }

  public void sourceFlowEnded() {
    sourceCounter--;
  }

  public void flowStarted() {
    flowCounter++;
  }

  public void flowEnded() {
    flowCounter--;
  }

  public boolean isFinish() {
    return sourceCounter <= 0 && flowCounter <= 0;
  }
}
