// Stand-in for org.aldetec.data.DataRecord (the ETL engine and its designer GUI): a record of fields made from its metadata.
package org.aldetec.data;

import java.util.ArrayList;
import java.util.List;

import org.aldetec.metadata.DataRecordMetadata;

public class DataRecord {
  private final DataRecordMetadata metadata;
  private final List<DataField> fields = new ArrayList<>();
  public DataRecord() { this(new DataRecordMetadata()); }
  public DataRecord(org.aldetec.metadata.DataRecordMetadata metadata) { this.metadata = metadata; }
  /** Makes the record's fields. */
  public java.lang.Object init() {
    fields.clear();
    for (int i = 0; i < metadata.getNumFields(); i++) fields.add(DataField.create(metadata.getField(i)));
    return null;
  }
  public org.aldetec.data.DataField getField(int index) { return fields.get(index); }
  public org.aldetec.data.DataField getField(java.lang.String name) {
    Integer index = metadata.getFieldNamesMap().get(name);
    return index == null ? null : fields.get(index);
  }
  public boolean hasField(String name) { return metadata.getFieldNamesMap().containsKey(name); }
  public org.aldetec.metadata.DataRecordMetadata getMetadata() { return metadata; }
}
