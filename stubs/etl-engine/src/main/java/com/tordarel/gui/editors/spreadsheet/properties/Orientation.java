// Stand-in for com.tordarel.gui.editors.spreadsheet.properties.Orientation (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.editors.spreadsheet.properties;

public enum Orientation {
  VERTICAL;
}
