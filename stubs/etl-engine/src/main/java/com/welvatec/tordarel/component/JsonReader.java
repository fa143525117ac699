// Stand-in for com.welvatec.tordarel.component.JsonReader (the ETL engine and its designer GUI): called members only.
package com.welvatec.tordarel.component;

public class JsonReader {
  public static java.lang.String COMPONENT_TYPE;
}
