// generated
// Stand-in for org.aldetec.metadata.DataFieldType (the ETL engine and its designer GUI): called members only.
package org.aldetec.metadata;

public class DataFieldType {
  public static java.lang.String BOOLEAN;
  public static java.lang.String BYTE;
  public static java.lang.String DATE;
  public static java.lang.String DECIMAL;
  public static java.lang.String INTEGER;
  public static java.lang.String LONG;
  public static java.lang.String NUMBER;
  public static java.lang.String STRING;
  public java.lang.String getName() { return null; }
}
