// Stand-in for org.mule.common.metadata.datatype.DataType (the IDE that hosts the data-mapping editor): called members only.
package org.mule.common.metadata.datatype;

public enum DataType {
  BOOLEAN, DATE, DATE_TIME, DECIMAL, DOUBLE, ENUM, INTEGER, JSON, LONG, STRING, UNKNOWN, NUMBER, BYTE, POJO, LIST, MAP, XML, VOID, FLOAT, SHORT, STREAM, CHAR;
}
