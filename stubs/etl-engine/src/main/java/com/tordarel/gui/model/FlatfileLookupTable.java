// Stand-in for com.tordarel.gui.model.FlatfileLookupTable (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public abstract class FlatfileLookupTable extends com.tordarel.gui.model.AbstractLookupTable {
  public static java.lang.String FILE_URL_PROPERTY = "fileURL";
}
