// Stand-in for org.aldetec.metadata.DataFieldType (the ETL engine and its designer GUI): called members only.
package org.aldetec.metadata;

public enum DataFieldType {
  BOOLEAN(Boolean.class), BYTE(byte[].class), DATE(java.util.Date.class), DECIMAL(org.aldetec.data.primitive.Decimal.class),
  INTEGER(Integer.class), LONG(Long.class), NUMBER(Double.class), STRING(org.aldetec.util.string.CloverString.class);
  private final Class<?> internalValueClass;
  DataFieldType(Class<?> internalValueClass) { this.internalValueClass = internalValueClass; }
  public java.lang.String getName() { return name().toLowerCase(); }
  /** The class of the values a field of this type holds. */
  public Class<?> getInternalValueClass() { return internalValueClass; }
}
