// generated
// Stand-in for com.tordarel.gui.model.FlatfileLookupTable (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class FlatfileLookupTable {
  public static java.lang.String FILE_URL_PROPERTY;
}
