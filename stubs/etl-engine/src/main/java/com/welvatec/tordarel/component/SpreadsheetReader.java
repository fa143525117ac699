// Stand-in for com.welvatec.tordarel.component.SpreadsheetReader (the ETL engine and its designer GUI): called members only.
package com.welvatec.tordarel.component;

public class SpreadsheetReader {
  public static java.lang.String COMPONENT_TYPE;
}
