// Stand-in for com.tordarel.gui.editors.transform.model.FieldTE (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.editors.transform.model;

public class FieldTE {
  public FieldTE() { }
  public FieldTE(com.tordarel.gui.model.FieldMetadata p0, com.tordarel.gui.editors.transform.model.PortTE p1, com.tordarel.gui.editors.transform.model.TransformMappingModelTE p2) { }
}
