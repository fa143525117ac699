// Stand-in for com.tordarel.gui.editors.transform.model.PortTE (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.editors.transform.model;

public class PortTE {
  public java.util.List<com.tordarel.gui.editors.transform.model.FieldTE> getFields() { return null; }
  public java.util.List<com.tordarel.gui.model.FieldMetadata> getFieldsAsList() { return null; }
}
