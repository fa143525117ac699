// Stand-in for com.tordarel.gui.model.SimpleLookupTable (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public abstract class SimpleLookupTable extends com.tordarel.gui.model.AbstractLookupTable {
  public static java.lang.String DATA_PROPERTY = "data";
  public static java.lang.String KEY_PROPERTY = "key";
  public static java.lang.String METADATA_PROPERTY = AbstractLookupTable.METADATA_PROPERTY;
}
