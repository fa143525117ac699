// Stand-in for com.welvatec.tordarel.component.SpreadsheetWriter (the ETL engine and its designer GUI): called members only.
package com.welvatec.tordarel.component;

public class SpreadsheetWriter {
  public static java.lang.String COMPONENT_TYPE;
}
