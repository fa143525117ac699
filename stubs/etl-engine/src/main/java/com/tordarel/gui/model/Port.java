// Stand-in for com.tordarel.gui.model.Port (the ETL engine's designer model): an input or output port of a
// component, numbered from 0, holding the connector (edge) attached to it.
package com.tordarel.gui.model;

public class Port {
  private final ETLComponent component;
  private final String name;
  private final boolean input;
  private Connector connector;

  Port(ETLComponent component, String name, boolean input) {
    this.component = component;
    this.name = name;
    this.input = input;
  }

  public com.tordarel.gui.model.Connector getConnector() { return connector; }
  public java.lang.String getName() { return name; }
  ETLComponent getComponent() { return component; }
  boolean isInput() { return input; }
  void setConnector(Connector connector) { this.connector = connector; }
}
