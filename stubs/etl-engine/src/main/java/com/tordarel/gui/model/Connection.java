// Stand-in for com.tordarel.gui.model.Connection (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class Connection extends com.tordarel.gui.model.ElementBase {
  public java.lang.String getId() { return null; }
}
