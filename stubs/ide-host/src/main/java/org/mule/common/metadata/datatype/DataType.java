// generated
// Stand-in for org.mule.common.metadata.datatype.DataType (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata.datatype;

public class DataType {
  public static java.lang.String BOOLEAN;
  public static java.lang.String DATE;
  public static java.lang.String DATE_TIME;
  public static java.lang.String DECIMAL;
  public static java.lang.String DOUBLE;
  public static java.lang.String ENUM;
  public static java.lang.String INTEGER;
  public static java.lang.String JSON;
  public static java.lang.String LONG;
  public static java.lang.String STRING;
  public static java.lang.String UNKNOWN;
}
