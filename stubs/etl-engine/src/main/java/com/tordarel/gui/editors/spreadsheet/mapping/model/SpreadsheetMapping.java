// Stand-in for com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.editors.spreadsheet.mapping.model;

public class SpreadsheetMapping {
  public java.lang.Object addHeaderRangesGroup(com.tordarel.gui.editors.spreadsheet.mapping.model.HeaderRangesGroup p0) { return null; }
  public void setOrientation(com.tordarel.gui.editors.spreadsheet.properties.Orientation orientation) { }
  public java.lang.Object setWriteHeader(boolean p0) { return null; }
}
