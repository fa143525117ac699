// Stand-in for org.aldetec.metadata.DataFieldMetadata (the ETL engine and its designer GUI): called members only.
package org.aldetec.metadata;

public class DataFieldMetadata {
  public static java.lang.String INTEGER_FIELD = "integer";
  private String name;
  private DataFieldType dataType = DataFieldType.STRING;
  private DataFieldContainerType containerType = DataFieldContainerType.SINGLE;
  public DataFieldMetadata() { }
  /** A field of the named type ("string", "integer", ...). */
  public DataFieldMetadata(java.lang.String name, java.lang.String type, java.lang.String delimiter) {
    this(name, DataFieldType.valueOf(type.toUpperCase()), DataFieldContainerType.SINGLE);
  }
  public DataFieldMetadata(String name, DataFieldType dataType, DataFieldContainerType containerType) {
    this.name = name; this.dataType = dataType; this.containerType = containerType;
  }
  public String getName() { return name; }
  public DataFieldType getDataType() { return dataType; }
  public DataFieldContainerType getContainerType() { return containerType; }
}
