// Stand-in for org.aldetec.data.ListDataField (the ETL engine): a list field, one element field per value.
package org.aldetec.data;

import java.util.ArrayList;
import java.util.List;

import org.aldetec.metadata.DataFieldContainerType;
import org.aldetec.metadata.DataFieldMetadata;

public class ListDataField extends DataField {
  private final List<DataField> fields = new ArrayList<>();
  public ListDataField(DataFieldMetadata metadata) { super(metadata); }
  public int getSize() { return fields.size(); }
  public DataField getField(int index) { return fields.get(index); }
  public Object getValue() { return isNull() ? null : fields; }
  public boolean isNull() { return value == null; }
  public void setNull(boolean isNull) { if (isNull) { fields.clear(); value = null; } }
  /** Takes a list of values of the element type. */
  public void setValue(Object list) {
    fields.clear();
    value = list == null ? null : Boolean.TRUE;
    if (list == null) return;
    DataFieldMetadata element = new DataFieldMetadata(getMetadata().getName(), getMetadata().getDataType(), DataFieldContainerType.SINGLE);
    for (Object v : (List<?>) list) {
      DataField field = DataField.create(element);
      field.setValue(v);
      fields.add(field);
    }
  }
}
