package com.garletia.mule.runtime.module.batch.api.record;

import java.util.HashMap;
import java.util.Map;

/**
 * The record as expressions see it: its payload and a map of its variables that they may change.
 */
public class RecordELAdapter {

  private final Record record;
  private final Map<String, Object> vars = new HashMap<>();

  public RecordELAdapter(Record record) {
    this.record = record;
    // Values are copied once here, with a null variable read as null, so later changes on the
    // record do not show in this map.
    record.getAllVariables().forEach((k, v) -> vars.put(k, v != null ? v.getValue() : null));
  }

  public Object getPayload() {
    // A null payload reads as null instead of failing.
    return record.getPayload() != null ? record.getPayload().getValue() : null;
  }

  /** The record's variables as plain values; changes made here go back to the record through Record.updateWith. */
  public Map<String, Object> getVars() {
    return vars;
  }
}
