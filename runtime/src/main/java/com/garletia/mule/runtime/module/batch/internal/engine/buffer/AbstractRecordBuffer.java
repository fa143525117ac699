package com.garletia.mule.runtime.module.batch.internal.engine.buffer;

/**
 * Base of the record buffers: a name.
 */
public abstract class AbstractRecordBuffer implements RecordBuffer {

  private final String name;

  protected AbstractRecordBuffer(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    // The name doubles as the text shown in logs.
    return name;
  }
}
