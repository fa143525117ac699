/*
 * Strategy for converting a source object into a DataRecord shaped by the given metadata.
 */
package com.garletia.mule.module.datamapper.util;

import org.aldetec.data.DataRecord;
import org.aldetec.metadata.DataRecordMetadata;

public abstract interface DataRecordBuilder
{
  public abstract boolean handles(Object source);

  public abstract DataRecord buildFrom(DataRecordMetadata metadata, Object source);
}
