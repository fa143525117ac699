// Stand-in for the runtime host's ChildSpanCustomizationInfo.
package org.mule.runtime.core.privileged.profiling.tracing;

public interface ChildSpanCustomizationInfo {
  static ChildSpanCustomizationInfo getDefaultChildSpanInfo() { return new ChildSpanCustomizationInfo() {}; }
}
