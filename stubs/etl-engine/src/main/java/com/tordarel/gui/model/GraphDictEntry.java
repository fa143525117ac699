// Stand-in for com.tordarel.gui.model.GraphDictEntry (the ETL engine and its designer GUI): an entry of a graph's
// dictionary (a named input or output value of a given type).
package com.tordarel.gui.model;

public class GraphDictEntry {
  private String name;
  private boolean input;
  private boolean output;
  private String type;
  private java.util.Properties value;

  public GraphDictEntry() { }
  public GraphDictEntry(java.lang.String name) { this.name = name; }
  public java.lang.String getId() { return name; }
  public boolean getInput() { return input; }
  public java.lang.String getName() { return name; }
  public boolean getOutput() { return output; }
  public java.lang.String getType() { return type; }
  public java.util.Properties getValue() { return value; }
  public void setInput(boolean input) { this.input = input; }
  public void setName(java.lang.String name) { this.name = name; }
  public void setOutput(boolean output) { this.output = output; }
  public void setPropertyValue(java.lang.String key, java.lang.String propertyValue) {
    if (value == null) { value = new java.util.Properties(); }
    value.setProperty(key, propertyValue);
  }
  public void setType(java.lang.String type) { this.type = type; }
  public void setValue(java.util.Properties value) { this.value = value; }
}
