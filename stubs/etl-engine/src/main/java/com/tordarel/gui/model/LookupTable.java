// Stand-in for com.tordarel.gui.model.LookupTable (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class LookupTable extends com.tordarel.gui.model.ElementBase {
  public com.tordarel.gui.model.Connection getConnection() { return null; }
  public java.lang.String getId() { return null; }
  public com.tordarel.gui.model.GraphMetadata getMetadata() { return null; }
}
