// Stand-in for the runtime host's position of an item in a split sequence.
package org.mule.runtime.api.message;

import java.io.Serializable;
import java.util.OptionalInt;

public final class ItemSequenceInfo implements Serializable {

  private final int position;
  private final OptionalInt sequenceSize;

  private ItemSequenceInfo(int position, OptionalInt sequenceSize) {
    this.position = position;
    this.sequenceSize = sequenceSize;
  }

  public static ItemSequenceInfo of(int position) {
    return new ItemSequenceInfo(position, OptionalInt.empty());
  }

  public int getPosition() { return position; }

  public OptionalInt getSequenceSize() { return sequenceSize; }
}
