/*
 * Event sent to the client when execution stops, carrying the message info, the frame as a list of
 * variable trees, the path and an internal position. callCallback passes the event itself to the
 * callback's onExecutionStopped, and the client then reads the data through the getters.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.client.IDebuggerResponseCallback;

import java.util.List;

/**
 * Event received on the client when the debugger execution reached a stopped position.
 */
public class OnExecutionStoppedEvent extends AbstractDebuggerEvent {

  private static final long serialVersionUID = 1838368797007552909L;
  /**
   * Each entry is the root of an ObjectFieldDefinition tree.
   */
  private List<ObjectFieldDefinition> frame;
  private String path;
  private String internalPosition;
  private MuleMessageInfo muleMessageInfo;

  public OnExecutionStoppedEvent(MuleMessageInfo muleMessageInfo, List<ObjectFieldDefinition> frame, String path,
                                 String internalPosition) {
    this.muleMessageInfo = muleMessageInfo;
    this.frame = frame;
    this.path = path;
    this.internalPosition = internalPosition;
  }

  public MuleMessageInfo getMuleMessageInfo() {
    return muleMessageInfo;
  }

  public List<ObjectFieldDefinition> getFrame() {
    return frame;
  }

  public String getPath() {
    return path;
  }

  public String getInternalPosition() {
    return internalPosition;
  }

  @Override
  public void callCallback(IDebuggerResponseCallback callback) {
    // Double dispatch: the event chooses which callback method receives it.
    callback.onExecutionStopped(this);
  }

  @Override
  public String toString() {
    // Leaves out muleMessageInfo; the frame prints each tree through
    // ObjectFieldDefinition.toString, which shows only child counts.
    final StringBuilder sb = new StringBuilder("OnExecutionStoppedEvent{");
    sb.append("\nframe=").append(frame);
    sb.append("\n, path='").append(path).append('\'');
    sb.append("\n, internalPosition='").append(internalPosition).append('\'');
    sb.append("\n} ");
    return sb.toString();
  }
}
