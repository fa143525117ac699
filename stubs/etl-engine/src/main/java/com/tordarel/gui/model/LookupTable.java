// Stand-in for com.tordarel.gui.model.LookupTable (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class LookupTable extends com.tordarel.gui.model.ElementBase {
  public com.tordarel.gui.model.Connection getConnection() { return null; }
  /** A lookup table of the graph: its id and its type ("simpleLookup", "dbLookup", ...) are properties like the others. */
  public java.lang.String getId() { Object id = getPropertyValue("id"); return id == null ? null : id.toString(); }
  public com.tordarel.gui.model.GraphMetadata getMetadata() { return null; }
}
