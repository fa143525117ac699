// Stand-in for the runtime host type org.mule.runtime.api.message.ItemSequenceInfo: called members only.
package org.mule.runtime.api.message;

public final class ItemSequenceInfo implements java.io.Serializable {
  private final int position;
  private ItemSequenceInfo(int position) { this.position = position; }
  public static ItemSequenceInfo of(int position) { return new ItemSequenceInfo(position); }
  public int getPosition() { return position; }
}
