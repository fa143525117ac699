// Stand-in for org.aldetec.data.DecimalDataField (the ETL engine): a decimal field; it holds a Decimal.
package org.aldetec.data;

import java.math.BigDecimal;

import org.aldetec.data.primitive.Decimal;
import org.aldetec.metadata.DataFieldMetadata;

public class DecimalDataField extends DataField {
  public DecimalDataField(DataFieldMetadata metadata) { super(metadata); }
  public void setValue(Object value) {
    if (value instanceof BigDecimal) value = new Decimal((BigDecimal) value);
    super.setValue(value);
  }
  public BigDecimal getBigDecimal() { return value == null ? null : ((Decimal) value).getBigDecimal(); }
}
