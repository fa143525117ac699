// Stand-in for the runtime host type org.mule.runtime.core.api.streaming.object.FileStoreCursorIteratorConfig: called members only.
package org.mule.runtime.core.api.streaming.object;

public final class FileStoreCursorIteratorConfig {
  private final int maxInMemoryInstances;
  public FileStoreCursorIteratorConfig(int maxInMemoryInstances) { this.maxInMemoryInstances = maxInMemoryInstances; }
  public static FileStoreCursorIteratorConfig getDefault() { return new FileStoreCursorIteratorConfig(100); }
  public int getMaxInMemoryInstances() { return maxInMemoryInstances; }
}
