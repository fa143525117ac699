// Stand-in for com.tordarel.gui.model.Port (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class Port {
  public com.tordarel.gui.model.Connector getConnector() { return null; }
  public java.lang.String getName() { return null; }
}
