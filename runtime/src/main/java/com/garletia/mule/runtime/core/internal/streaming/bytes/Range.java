package com.garletia.mule.runtime.core.internal.streaming.bytes;

/**
 * A span of stream positions, {@code [start, end)}.
 */
final class Range {

  private final long start;
  private final long end;

  Range(long start, long end) {
    this.start = start;
    this.end = end;
  }

  long getStart() {
    return start;
  }

  long getEnd() {
    return end;
  }

  int length() {
    // Throws ArithmeticException when the span exceeds Integer.MAX_VALUE.
    return Math.toIntExact(end - start);
  }

  /**
   * Whether this range ends before the other one starts.
   */
  boolean isBehind(Range other) {
    // End is exclusive, so touching ranges count as behind: [0,10) is behind [10,20).
    return end <= other.start;
  }

  boolean contains(Range other) {
    return other.start >= start && other.end <= end;
  }

  /**
   * The part of the other range that this one holds, counting only the first {@code load} positions of this one as filled;
   * null when they don't meet.
   */
  Range overlap(Range other, int load) {
    // For [100,200) with load 30 the filled part is [100,130). Other [120,150) gives [120,130);
    // other [130,150) gives null.
    long filledEnd = Math.min(end, start + load);
    long overlapStart = Math.max(start, other.start);
    long overlapEnd = Math.min(filledEnd, other.end);
    return overlapStart < overlapEnd ? new Range(overlapStart, overlapEnd) : null;
  }

  Range advance(long offset) {
    return new Range(start + offset, end + offset);
  }
}
