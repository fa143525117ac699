// Stand-in for org.aldetec.data.StringDataField (the ETL engine): a string field; it holds a CloverString.
package org.aldetec.data;

import org.aldetec.metadata.DataFieldMetadata;
import org.aldetec.util.string.CloverString;

public class StringDataField extends DataField {
  public StringDataField(DataFieldMetadata metadata) { super(metadata); }
  public void setValue(Object value) { this.value = value == null ? null : new CloverString(value.toString()); }
}
