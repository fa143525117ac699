// Stand-in for org.aldetec.data.primitive.Decimal (the ETL engine): the engine's decimal value.
package org.aldetec.data.primitive;

import java.math.BigDecimal;

public class Decimal {
  private final BigDecimal value;
  public Decimal(BigDecimal value) { this.value = value; }
  public BigDecimal getBigDecimal() { return value; }
  public String toString() { return value.toPlainString(); }
  public boolean equals(Object o) { return o instanceof Decimal && ((Decimal) o).value.compareTo(value) == 0; }
  public int hashCode() { return value.stripTrailingZeros().hashCode(); }
}
