// Stand-in for org.aldetec.data.DataField (the ETL engine and its designer GUI): one field of a record; null until set.
package org.aldetec.data;

import org.aldetec.metadata.DataFieldMetadata;

public class DataField {
  private final DataFieldMetadata metadata;
  protected Object value;
  public DataField() { this(null); }
  public DataField(DataFieldMetadata metadata) { this.metadata = metadata; }
  /** A field of the metadata's type and container. */
  public static DataField create(DataFieldMetadata metadata) {
    if (metadata.getContainerType() == org.aldetec.metadata.DataFieldContainerType.LIST) return new ListDataField(metadata);
    switch (metadata.getDataType()) {
      case STRING: return new StringDataField(metadata);
      case DECIMAL: return new DecimalDataField(metadata);
      default: return new DataField(metadata);
    }
  }
  public DataFieldMetadata getMetadata() { return metadata; }
  public java.lang.Object getValue() { return value; }
  /** Takes a value of the field type's value class. */
  public void setValue(Object value) {
    if (value != null && metadata != null && !metadata.getDataType().getInternalValueClass().isInstance(value)) {
      throw new IllegalArgumentException(value.getClass().getName() + " is not a value of the " + metadata.getDataType().getName() + " field " + metadata.getName());
    }
    this.value = value;
  }
  public boolean isNull() { return value == null; }
  public void setNull(boolean isNull) { if (isNull) value = null; }
}
